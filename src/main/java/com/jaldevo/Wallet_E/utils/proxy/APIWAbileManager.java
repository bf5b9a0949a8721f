/*
 * Wraps a byte packet whose first byte encodes an operation and whose remaining bytes are the
 * payload. The outbound constructor builds that layout from an operation and data, while the
 * inbound constructor keeps a received array as it is. getOperation and getData then split the
 * packet back apart, using the same operation-to-byte table in getOperByte. The nested enums name
 * the operations and destinations, and main runs the inbound path on a hex sample and prints the
 * results.
 */
package com.jaldevo.Wallet_E.utils.proxy;

public class APIWAbileManager {
	/**
	 * Both constructors set this array. The inbound one stores the caller's array itself, so later
	 * changes to that array show through getPacket, getOperation and getData.
	 */
	byte[] packet;

	// outbound
	public APIWAbileManager(APIWAbile_DEST dest, APIWAbile_OPERATION oper, byte[] data) {
		// A null payload is treated as empty, so the packet is then just the single operation
		// byte.
		if (data == null)
			data = new byte[0];

		// one extra byte in front for the operation
		this.packet = new byte[data.length + 1];
		// For example, PAYMENT_START with data {0xAA} gives the packet {0x03, 0xAA}.
		this.packet[0] = getOperByte(oper);
		System.arraycopy(data, 0, this.packet, 1, data.length);
	}

	// inbound
	public APIWAbileManager(byte[] packet) {
		// The packet must not be null, since getOperation and getData read its length.
		this.packet = packet;
	}

	public boolean validateLRC() {
		return true;
	}

	public byte[] getPacket() {
		return this.packet;
	}

	public APIWAbile_DEST getDest() {
		return APIWAbile_DEST.WA;
	}

	/**
	 * Compares the first byte with each operation's wire byte in turn. A byte that matches none of
	 * them, such as 0x07 or 0x00, yields UNKNOWN.
	 */
	public APIWAbile_OPERATION getOperation() {
		// an empty packet carries no operation
		return (this.packet.length == 0) ? APIWAbile_OPERATION.UNKNOWN
				: (this.packet[0] == getOperByte(APIWAbile_OPERATION.ACK)) ? APIWAbile_OPERATION.ACK
				: (this.packet[0] == getOperByte(APIWAbile_OPERATION.LINE_DOWN)) ? APIWAbile_OPERATION.LINE_DOWN
				: (this.packet[0] == getOperByte(APIWAbile_OPERATION.LINE_UP)) ? APIWAbile_OPERATION.LINE_UP
				: (this.packet[0] == getOperByte(APIWAbile_OPERATION.NACK)) ? APIWAbile_OPERATION.NACK
				: (this.packet[0] == getOperByte(APIWAbile_OPERATION.PAYMENT_START)) ? APIWAbile_OPERATION.PAYMENT_START
				: (this.packet[0] == getOperByte(APIWAbile_OPERATION.PASSTHROUGH)) ? APIWAbile_OPERATION.PASSTHROUGH
				: APIWAbile_OPERATION.UNKNOWN;
	}

	public byte[] getData() {
		// everything after the operation byte; an empty packet carries no data
		if (this.packet.length == 0)
			return new byte[0];
		// Returns a new array, so changing it does not touch the packet. For example, {0x05, 0x01,
		// 0x02} gives {0x01, 0x02}, and a one-byte packet gives an empty array.
		byte[] data = new byte[this.packet.length - 1];
		System.arraycopy(this.packet, 1, data, 0, data.length);
		return data;
	}

	// wire byte for each operation
	private static byte getOperByte(APIWAbile_OPERATION oper) {
		// UNKNOWN is the only operation not listed, and it falls through to 0x00. Each listed
		// operation has its own distinct byte, which keeps the reverse lookup in getOperation
		// unambiguous.
		return (oper == APIWAbile_OPERATION.ACK) ? (byte) 0x02
				: (oper == APIWAbile_OPERATION.LINE_DOWN) ? (byte) 0x10
				: (oper == APIWAbile_OPERATION.LINE_UP) ? (byte) 0x01
				: (oper == APIWAbile_OPERATION.NACK) ? (byte) 0x12
				: (oper == APIWAbile_OPERATION.PAYMENT_START) ? (byte) 0x03
				: (oper == APIWAbile_OPERATION.PASSTHROUGH) ? (byte) 0x05 : (byte) 0x00;
	}

	/**
	 * The wire bytes come from getOperByte, not from declaration order, so reordering these
	 * constants leaves packets unchanged.
	 */
	public static enum APIWAbile_OPERATION {
		LINE_UP,
		LINE_DOWN,
		ACK,
		NACK, 
		PAYMENT_START,
		PASSTHROUGH,
		UNKNOWN
	}

	public static enum APIWAbile_DEST {
		APP,
		GT,
		WA,
		PROXY,
		UNKNOWN
	}
	
	// only for testing
	public static void main(String[] args){
		// The hex text is turned into bytes by Utils.hex2bytes and then fed to the inbound
		// constructor, as if it had been received.
		byte[] packet = Utils.hex2bytes( 
				"0502480601010205" +
				"750211110108000003088105000000000558180600300100000100210000011402121158178770303037DF" +
				"220401100000353232DF1B8201005562F14C0914760C08E8FEE5BE52F483490CD0D002FEDBA88C2794D070" +
				"6C218BB9C98DA01D8D933B05EFB895A4605D6D33F0C27D8C6A7DDB9C9077D638E452BCFC63586660246" +
				"2D7A3C21EF00F2C1A27F14EAD785DE5AC310C3C96C7265E20D750F428F75B2FF9C95429B65A1EA2D5F9655D9ACCFE" +
				"014627F01AFD3B70101FDDDD96510436ACF8D8F10E4B9499740123040C6D8E4ABC063971B7F292106D8693A9" +
				"D3A5EB6C203575129AC28085BF8B6193A83D338E03B01B246D098460BE743BC4E1C81EF795E37CC08106C5868" +
				"55A774C97A5583CD88FDE06BBB91311A1BD51A04FFB756A7E7DCB2CC10B3519767F0FC250AFA5967DB6F8BE48" +
				"FCFF6FAD7808DF0F8201006F34FE9F59C9E9CC6F672AA7FEC7D608CAE27785AF3DF285950688593578030F039" +
				"A5B65757BBC509E02B326080BCF7595E078E608E595F0EBB5E375A317AD0A7036C17DD37CD3AE32E345109615" +
				"694596F21A4F85F941C3F1D697A98AEEA5A1F0592F95917445D74D56C52A7C441ACCA124C103FB933F0A0096" +
				"740BA80E329FF065DB94519903245B8015FA8F773F28F9719A8F1E69350FB7B147457BCDB95CF4C3AA397AAEC" +
				"98050A76A894C9508B6004A44F3F0B1528A7514986BB481AA7C7EC89EFC6030DD26AD25A3187F79949F965113" +
				"8822DB841715012AE3D3485D269125A4DAA7CB1E1B86FE6D12E17A0DD8B22A1457BCA8706751EF85EBED383B" +
				"2EF16504E53A1124");
		APIWAbileManager apimgr = new APIWAbileManager(packet);
		System.out.println(apimgr.validateLRC());
		System.out.println("packet length: " + apimgr.getPacket().length);
		System.out.println("packet: " + Utils.bytes2hex(apimgr.getPacket()));
		// For any non-empty packet, this is one less than the packet length.
		System.out.println("data length: " + apimgr.getData().length);
		// data without the first byte, which holds the operation
		System.out.println("data: " + Utils.bytes2hex(apimgr.getData()));
		System.out.println("Oper: " + apimgr.getOperation());
		System.out.println("Dest: " + apimgr.getDest());
	}
}
