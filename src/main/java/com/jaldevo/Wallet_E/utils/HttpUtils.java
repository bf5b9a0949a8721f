/*
 * Sends one HTTP request per call to a fixed URL with a chosen method, GET by default, and returns
 * the trimmed response body as one string. The sendRequest overloads all funnel into the
 * header-array form; one turns a token into a Cookie header. getAuthOpenAMToken sends credentials
 * as headers and reads tokenId from the JSON reply. setMethod can change the verb between calls on
 * the same instance.
 */
package com.jaldevo.Wallet_E.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpUtils {
	
	private static final String LOG_TAG = "HttpUtils";
	
	public static final String POST = "POST";
	public static final String GET = "GET";
	
	private URL url = null;
	private String method = GET;
	private static final String USER_AGENT = "Mozilla/5.0";
	
	public HttpUtils(String url) throws Exception{
		this.url = new URL(url);
	}
	public HttpUtils(String url, String method) throws Exception{
		this.url = new URL(url);
		this.method = method;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}
	
	public String sendRequest(String parameters) throws Exception{
		// The cast selects the String[] overload; a bare null would be ambiguous with the String
		// token overload.
		return sendRequest(parameters, (String[])null);
	}
	public String sendRequest(String parameters, String am_token) throws Exception{
		return sendRequest(parameters, new String[] {"Cookie: iPlanetDirectoryPro=" + am_token});
	}
	public String sendRequest(String parameters, String[] headers) throws Exception{

		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		
 
		
		Log.d(LOG_TAG, "  sendRequest url: " + url.toString());
		Log.d(LOG_TAG, "  sendRequest parameters length: " + (parameters == null ? 0 : parameters.length()));
		con.setRequestMethod(method);
		
		con.setRequestProperty("User-Agent", USER_AGENT);
		
		// each header is "Name: value"
		if(headers != null) {
			for(int i=0; i<headers.length; i++) {
				// All the text after the first colon becomes the value. A header without a colon throws.
				con.setRequestProperty(headers[i].split(":")[0].trim(),headers[i].split(":", 2)[1].trim());
				Log.d(LOG_TAG, "  sendRequest header[" + i + "]: " + headers[i].split(":")[0].trim());
			}
		}
		if(method.equalsIgnoreCase(POST)) {
			// Send post request
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
	
			// POST needs non-null parameters, sent as UTF-8.
			wr.write(parameters.getBytes("UTF-8"));
				
			wr.flush();
			wr.close();
		}
 
		int responseCode = con.getResponseCode();
		Log.i(LOG_TAG, "Response Code : " + responseCode);
 
		BufferedReader in;
 
		StringBuffer response = new StringBuffer();
 
		// Only a 200 reply has its body read, decoded with the platform default charset; any other
		// code, such as 201 or 404, returns an empty string instead of throwing.
		if(responseCode == 200)  { 
			in = new BufferedReader(
				        new InputStreamReader(con.getInputStream()));
			String inputLine;
	 
			// readLine drops line breaks, so a multi-line body comes back joined with no
			// separators.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
		}
		con.disconnect();
		
		Log.d(LOG_TAG, "returning response of length " + response.toString().trim().length());
		return response.toString().trim();
 
	}
	
	public String getAuthOpenAMToken(String user, String password) throws Exception {
		
		String[] headers = {"Content-Type:application/json", "X-OpenAM-Username:" + user, "X-OpenAM-Password:" + password};
		// The body is empty and credentials travel only in headers. An empty reply, such as one
		// from a non-200 status, makes the JSONObject constructor throw.
		String response = sendRequest("", headers);
		
		JSONObject obj_resp = new JSONObject(response.trim());
		
		// get throws JSONException when tokenId is absent, and the cast fails if its value is not
		// a string.
		return (String)obj_resp.get("tokenId");
	}
	
	/**
	 * Entry point for a manual run that fetches and prints a token.
	 */
	public static void main(String[] args) throws Exception{
		
		String token = new HttpUtils("http://proxy.example:8080//openam/json/authenticate", HttpUtils.POST).getAuthOpenAMToken("USERNAME", "PASSWORD");
		
		System.out.println(token);
				
	}

}
