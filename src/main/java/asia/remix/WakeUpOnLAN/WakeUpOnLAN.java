/*
 * Validates a MAC address, broadcast address and UDP port held in static fields, then builds a
 * Wake-on-LAN magic packet and sends it as a single datagram. Callers set strMac, strBroadcast and
 * strPort, then call send(), which runs MacAddress, BroadcastAddress and Port, then MagicPacket,
 * which needs byteMac already filled. A validation failure sets the matching error flag and
 * reaches the caller as an IllegalArgumentException. All state is static, so every call shares one
 * set of fields.
 */
package asia.remix.WakeUpOnLAN;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WakeUpOnLAN {
	
	/*
	 *   error flags
	 */
	protected static boolean boolErrorMacAddress        = false;
	protected static boolean boolErrorBroadcastAddress  = false;
	protected static boolean boolErrorPort              = false;

	protected static byte[]  byteMagicPacket            = null;

	protected static String strMac                    = null;
	
	/**
	 * Six-byte buffer that MacAddress fills by OR-ing into it, so it must start at zero; the
	 * finally block in send zeroes it after every call.
	 */
	protected static byte[] byteMac                   = new byte[6];
	
	protected static String strBroadcast              = "192.168.10.255";
	
	protected static InetAddress inetAddressBroadcast = null;

	protected static String strPort             = "2303";
	
	protected static int    intPort             = 2303;
	
	public static boolean isErrorMacAddress() {
		return boolErrorMacAddress;
	}
	public static boolean isErrorBroadcastAddress() {
		return boolErrorBroadcastAddress;
	}
	public static boolean isErrorPort() {
		return boolErrorPort;
	}

	public static byte[] getByteMagicPacket() {
		return byteMagicPacket;
	}
	public static int getLengthMagicPacket() {
		// byteMagicPacket stays null until MagicPacket has run, so calling this first throws a
		// NullPointerException.
		return byteMagicPacket.length;
	}
	
	/*
	 *   Make MagicPacket
	 */
	public static void MagicPacket() throws MagicPacketException, IOException {

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// Six 0xff bytes, then sixteen copies of the six MAC bytes: 6 + 16*6 = 102 bytes in all.
		for(int i=6; 0<i; i--) {
			byteArrayOutputStream.write(0xff);
		}
		for(int i=16; 0<i; i--) {
			byteArrayOutputStream.write(byteMac,0,byteMac.length);
		}
		byteMagicPacket=byteArrayOutputStream.toByteArray();

		byteArrayOutputStream.close();

	}
	
	/*
	 *   MAC address
	 */
	public static void MacAddress() throws Exception, MacAddressException {

		// "AA-BB-CC-DD-EE-FF" splits into six parts; a colon-separated string gives one part and
		// fails the length check below.
		String[] strArrayMac = strMac.split("-");

		if( 6!=strArrayMac.length ) {
			throw new MacAddressException("length");
		}
		int intValue;
		for(int i=0; 6>i; i++) {
			try {
				intValue = Integer.parseInt(strArrayMac[i],16);
			}catch(Exception e) {
				throw new MacAddressException(e.toString());
			}
			// This rejects anything outside 0..255: "1FF" is 511, and 511>>8 is 1; "-1" parses to
			// -1, and -1>>8 is still -1.
			if( 0!=(intValue>>8) ) {
				throw new MacAddressException(">255");
			}
			// "AA" parses to 170 and is stored as the signed byte -86; the OR gives the right
			// value only because the buffer was zeroed first.
			byteMac[i] = (byte)(byteMac[i] | intValue);
		}
	}

	/*
	 *   Broadcast 
	 */
	public static InetAddress getInetAddressBroadcast() {
		return inetAddressBroadcast;
	}

	public static void BroadcastAddress() throws BroadcastAddressException {

		// Error Check (Null && Length)
		if( (null==strBroadcast) || (0==strBroadcast.length()) ) {
			throw new BroadcastAddressException("null");
		}

		// Error Check (Domain name)
		try {
			// Accepts either a literal IP or a host name; if lookup fails, the error is wrapped so
			// send can set the broadcast flag.
			inetAddressBroadcast = InetAddress.getByName(strBroadcast);
		} catch (Exception e) {
			throw new BroadcastAddressException(e.toString());
		}

	}

	/*
	 *   UDP Port
	 */
	public static int getPort() {
		return intPort;
	}

	public static void Port() throws PortException {

		// null && length
		if( (null==strPort) || (0==strPort.length()) ) {
			throw new PortException("null");
		}

		// Error Check (number format)
		try {
			// parseInt does no range check, so "70000" passes here and is rejected only when the
			// DatagramPacket is built.
			intPort = Integer.parseInt(strPort);
		} catch (Exception e) {
			throw new PortException(e.toString());
		}

	}
	
    /*
     *    Send
     */
	protected static DatagramSocket   datagramSocket = null;
	protected static DatagramPacket   datagramPacket = null;

	/**
	 * The order matters: the three parsers fill byteMac, inetAddressBroadcast and intPort, and the
	 * packet build and send then read them.
	 */
	public static void send() throws Exception {
		
		// init flag
		boolErrorPort             = false;
		boolErrorBroadcastAddress = false;
		boolErrorMacAddress       = false;
		try {
			
			// error check
			MacAddress();
			BroadcastAddress();
			Port();

			// Send
			MagicPacket(); 
			datagramSocket = new DatagramSocket();
			datagramPacket = new DatagramPacket(getByteMagicPacket(), getLengthMagicPacket(), inetAddressBroadcast, intPort);
			datagramSocket.send(datagramPacket);

			// Report
			System.out.print("\n MacAddress : ");
			for(int i=0; 6>i; i++ ) {
				// toHexString sign-extends negative bytes, so -86 gives "ffffffaa"; keeping the
				// last two characters gives "aa", and the "00" prefix pads 5 to "05".
				String str = "00"+Integer.toHexString(byteMac[i]);
				System.out.print(str.substring(str.length()-2).toUpperCase()+" ");
			}
			System.out.print("\n BroadcastAddress : ");
			for(int i=0; inetAddressBroadcast.getAddress().length>i; i++ ) {
				// Masking with 0xff maps the signed byte to 0..255, so -1 prints as 255.
				System.out.print(""+Integer.toString(getInetAddressBroadcast().getAddress()[i]&0xff)+" ");
			}
			System.out.println("");
			System.out.println(" Port Number : " + intPort);
			System.out.println(" Sent Wake-Up On LAN Packet " + byteMagicPacket.length + " byte.");
			
		} catch ( IllegalArgumentException e ) {
			// DatagramPacket rejects a port out of range
			System.err.println(e);
			boolErrorPort=true;
			throw e;
		} catch ( PortException e ) {
			System.err.println(e);
			boolErrorPort=true;
			// Each checked validation exception is printed, and a bare IllegalArgumentException is
			// thrown; the caller tells the causes apart through the error flags.
			throw new IllegalArgumentException();
		} catch ( BroadcastAddressException e ) {
			System.err.println(e);
			boolErrorBroadcastAddress=true;
			throw new IllegalArgumentException();
		} catch ( MacAddressException e ) {
			System.err.println(e);
			boolErrorMacAddress=true;
			throw new IllegalArgumentException();
		} catch (Exception e) {
			System.err.println(e);
			throw e;
		} finally {
			for(int i=0; 6>i; i++ ) {
				byteMac[i]=0;
			}
			// socket is not yet created when validation fails on the first call
			if( null!=datagramSocket ) {
				datagramSocket.close();
			}
		}
		
	}
	
	// MacAddressException 
	static class MacAddressException extends Exception {
		private static final long serialVersionUID = 1L;
		private static final String strMsg = "例外マックアドレス";
		/**
		 * The fixed prefix is joined directly to the detail text with no separator.
		 */
		public MacAddressException(String str) {
			super(strMsg + str);
		}
	}

	// BroadcastAddressException 
	static class BroadcastAddressException extends Exception {
		private static final long serialVersionUID = 1L;
		private static final String strMsg = "例外ブロードキャストアドレス";
		public BroadcastAddressException(String str) {
			super(strMsg + str);
		}
	}

	// PortException 
	static class PortException extends Exception {
		private static final long serialVersionUID = 1L;
		private static final String strMsg = "例外ポート";
		public PortException(String str) {
			super(strMsg + str);
		}
	}
	
	// MagicPacketException 
	static class MagicPacketException extends Exception {
		private static final long serialVersionUID = 1L;
		private static final String strMsg = "例外マジックパケット";
		public MagicPacketException(String str) {
			super(strMsg + str);
		}
	}
	
}
