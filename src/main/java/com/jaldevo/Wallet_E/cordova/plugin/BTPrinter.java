/*
 * Cordova plugin that prints text on a paired Bluetooth printer. For the print action, execute
 * swaps two text tags for single characters and picks the bonded device whose name has the
 * expected prefix. It then hands the job to a background thread and answers JavaScript at once
 * with a kept-open NO_RESULT. That thread connects an RFCOMM socket, builds the Printer over a
 * ProtocolAdapter, prints, closes everything, then sends OK or ERROR. The socket, adapter and
 * printer are fields shared by the connect, print and close steps, and onDestroy closes whatever
 * is still open.
 */
package com.jaldevo.Wallet_E.cordova.plugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.mirivo.api.printer.Printer;
import com.mirivo.api.printer.ProtocolAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class BTPrinter extends CordovaPlugin
{
	private static final String	ACTION_PRINT = "print";
	private static final String	LOG_TAG = "BTPrinter";
	/**
	 * Codes returned to JavaScript in the code field of the error object; ERR_GENERIC covers any
	 * exception thrown inside execute.
	 */
	private static final int ERR_PRINTER_NOT_PAIRED	= 10001;
	private static final int ERR_PRINTER_ADDRESS		= 10002;
	private static final int ERR_BLUETOOTH_ADAPTER		= 10003;
	private static final int ERR_GENERIC				= 10099;

	/**
	 * Default adapter taken in initialize; null on a device without Bluetooth.
	 */
	private BluetoothAdapter	mBtAdapter;
	/**
	 * Set by establishBluetoothConnection and cleared by closeBluetoothConnection.
	 */
	private BluetoothSocket		mBluetoothSocket;
	private Printer				mPrinter;
	private ProtocolAdapter		mProtocolAdapter;
	
	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) 
	{
        super.initialize(cordova, webView);
        
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();    

    }
	
	/**
	 * Always returns true so Cordova treats the call as handled; outcomes go through
	 * callbackContext.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
	{
		
        Log.d(LOG_TAG, "Plugin Called");
        PluginResult result = null;
        JSONObject jsonerr = new JSONObject();

        if (ACTION_PRINT.equals(action))
        {
            Log.d(LOG_TAG, "We're in print");
            
			try
    		{
    			// Preloaded so an exception anywhere in the try reports ERR_GENERIC unless a later
    			// branch has already changed the code.
    			jsonerr.put("code", ERR_GENERIC);
				// Replaces the literal tags <%eur%> and <%num%> with single characters before
				// printing; \Q...\E makes replaceAll treat the tag text literally.
				String taggedText = args.getString(0).replaceAll("\\Q<%eur%>\\E", new String(Character.toChars(0x80))).replaceAll("\\Q<%num%>\\E", new String(Character.toChars(0x221E)));
				
                if ( (mBtAdapter != null) && (mBtAdapter.isEnabled()) ) 
                {
                    String address= null;
                    Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

					// If there are paired devices
					if (pairedDevices.size() > 0) 
					{
						// Loop through paired devices
						for (BluetoothDevice device : pairedDevices) 
	                	{
							// Matches on the name prefix checked here; when several bonded devices
							// match, the last one iterated wins.
							if (device.getName() != null && device.getName().startsWith("DPP-250"))
							{
                            	address= device.getAddress();
							}
	                	}
					}
					
                    // A null address, meaning no matching device, fails this check and is reported
                    // as ERR_PRINTER_NOT_PAIRED; a non-null malformed one gives
                    // ERR_PRINTER_ADDRESS.
                    if (BluetoothAdapter.checkBluetoothAddress(address))
                    {
                        // Copied into a final local for use inside the Runnable.
                        final String printer_addr = address;

                        Thread thread= new Thread(
                        		new Runnable() 
                        		{
                				    public void run() 
                				    {
        		                		try 
        				        		{
        		                			// get the Bluetooth printer
        			                		Log.d(LOG_TAG, "print: printer thread running...");
        				                	establishBluetoothConnection(printer_addr);
        		            			    printTaggedText(taggedText);
        		            			    // The connection is closed after every job, so each
        		            			    // print opens a new socket.
        		            			    closeActiveConnection();
        		            				callbackContext.sendPluginResult(new PluginResult(
        		            					    PluginResult.Status.OK));

        				        		}
        						        catch (Exception e) 
                						{
        						        	// Closing on failure also releases a half-open socket
        						        	// before the error is reported.
        						        	closeActiveConnection();
        						        	callbackContext.sendPluginResult(new PluginResult(
        						        				PluginResult.Status.ERROR));
        								}
                				    	
                				    }
                        		}
                        	    );

                        thread.start();
						// NO_RESULT with keepCallback leaves the JavaScript callback open so the
						// thread's later OK or ERROR still reaches it.
						result = new PluginResult(PluginResult.Status.NO_RESULT);
						result.setKeepCallback(true);
                    }
                    else
                    {
                    	if (address == null)
                    	{
                    		jsonerr.put("code", ERR_PRINTER_NOT_PAIRED);
                            result = new PluginResult(PluginResult.Status.ERROR, jsonerr);
                    	}
                    	else
                    	{
                    		Log.e(LOG_TAG, "print: Address error");
                    		jsonerr.put("code", ERR_PRINTER_ADDRESS);
                            result = new PluginResult(PluginResult.Status.ERROR, jsonerr);
                    	}
                    }
                }
                else
                {
                	Log.e(LOG_TAG, "print: bluetooth adapter error");
            		jsonerr.put("code", ERR_BLUETOOTH_ADAPTER);
                    result = new PluginResult(PluginResult.Status.ERROR, jsonerr);
                }
    		}
    		catch (Exception e)
    		{
				result = new PluginResult(PluginResult.Status.ERROR, jsonerr);
				Log.e(LOG_TAG, "print: Got Exception ", e);
    		}
        }
        // Sends whichever result the branches set; in the print path this is the kept NO_RESULT or
        // an immediate ERROR.
        callbackContext.sendPluginResult(result);
        return true;

	}

	/**
	 * connect blocks until the socket is connected or fails, which is why execute runs this on its
	 * own thread; any failure is thrown to that thread's catch.
	 */
	private void establishBluetoothConnection( String address ) throws Exception
	{
		// Get a reference to the adapter
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		// Get a reference to remote DPP-250 device
		BluetoothDevice device = adapter.getRemoteDevice(address);

		// Get the UUID of the SPP service
		UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

		// Connect to remote device
		Log.d(LOG_TAG, "Connect to " + device.getName());
		mBluetoothSocket = device
				.createRfcommSocketToServiceRecord(uuid);
		mBluetoothSocket.connect();

		// Retrieve the input and output streams
		InputStream in = mBluetoothSocket.getInputStream();
		OutputStream out = mBluetoothSocket.getOutputStream();

		// Initialize printer
		initPrinter(in, out);
		
	}

	/**
	 * When the printer's protocol mode is on, printing goes through channel 1, and a polling
	 * thread pulls events for mChannelListener every 50 ms until pullEvent throws IOException.
	 * Otherwise the Printer writes to the raw streams.
	 */
	protected void initPrinter(InputStream inputStream, OutputStream outputStream)
			throws IOException
	{
		mProtocolAdapter = new ProtocolAdapter(inputStream, outputStream);
		if (mProtocolAdapter.isProtocolEnabled())
		{
			final ProtocolAdapter.Channel channel = mProtocolAdapter.getChannel(1);
			channel.setListener(mChannelListener);
			// Start listening events
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					while (true)
					{
						try
						{
							// Interruption is only logged; the loop keeps polling.
							Thread.sleep(50);
						}
						catch (InterruptedException e)
						{
							Log.e(LOG_TAG, "initPrinter: Got InterruptedException ", e);
						}

						try
						{
							channel.pullEvent();
						}
						catch (IOException e)
						{
							Log.e(LOG_TAG, "initPrinter: Got IOException ", e);
							// An IOException from pullEvent is the only way this polling thread
							// ends.
							break;
						}
					}
				}
			}).start();

			mPrinter = new Printer(channel.getInputStream(), channel.getOutputStream());
		}
		else
		{
			mPrinter = new Printer(mProtocolAdapter.getRawInputStream(),
					mProtocolAdapter.getRawOutputStream());
		}
	}

	/**
	 * Receives the events pulled by the polling thread; every callback is empty, so events are
	 * read but not acted on.
	 */
	private final ProtocolAdapter.ChannelListener mChannelListener = new ProtocolAdapter.ChannelListener()
	{
		@Override
		public void onReadEncryptedCard()
		{
		}

		@Override
		public void onReadCard()
		{
		}

		@Override
		public void onReadBarcode()
		{
		}

		@Override
		public void onPaperReady(boolean state)
		{
		}

		@Override
		public void onOverHeated(boolean state)
		{
		}

		@Override
		public void onLowBattery(boolean state)
		{
		}
	};

	/**
	 * Resets printer state, prints, feeds paper and flushes so the output is written before the
	 * caller closes the connection.
	 */
	private void printTaggedText(String taggedText) throws Exception
	{
		Log.d(LOG_TAG, "Print Text: " + taggedText);
		mPrinter.reset();
		mPrinter.printTaggedText(taggedText);
		mPrinter.feedPaper(110);
		mPrinter.flush();
	}

	/**
	 * Releases the printer objects before the socket they write through. Synchronized with the
	 * other close methods because both the print thread and onDestroy call it.
	 */
	private synchronized void closeActiveConnection()
	{
		closePrinterConnection();
		closeBluetoothConnection();
	}
	
	private synchronized void closeBluetoothConnection()
	{
		if (mBluetoothSocket != null)
		{
			Log.d(LOG_TAG, "Close Blutooth socket");
			try
			{
				// Streams are closed before the socket. An IOException from any close skips the
				// remaining ones, but finally still drops the socket reference, so a later close
				// does nothing.
				InputStream in= mBluetoothSocket.getInputStream();
				OutputStream out= mBluetoothSocket.getOutputStream();
				
				if (in != null)
					in.close();
					
				if (out != null)
					out.close();
				
				mBluetoothSocket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				mBluetoothSocket = null;
			}
		}
	}

	/**
	 * Releases the Printer and then the ProtocolAdapter, skipping either one that was never
	 * created.
	 */
	private synchronized void closePrinterConnection()
	{
        if (mPrinter != null) 
        {
        	mPrinter.release();
        }

        if (mProtocolAdapter != null)
        {
        	mProtocolAdapter.release();
        }
	}

	/**
	 * Closes any connection a running job left open before Cordova's own cleanup.
	 */
	@Override
	public void onDestroy()
	{
		Log.i(LOG_TAG, "onDestroy()");
		closeActiveConnection();
		super.onDestroy();
	}

}
