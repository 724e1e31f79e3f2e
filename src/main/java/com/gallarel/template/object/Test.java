/*
 * Builds unique id strings by prefixing an RMI UID with a hex form of the local host address, and
 * main prints one of them.
 */
package com.gallarel.template.object;

import java.net.InetAddress;
import java.rmi.server.UID;

public class Test {
    private static String lastId = null;
    /**
     * host的前缀
     */
    private static String hostPrefix = null;

    static {
        try {
            InetAddress ipAddr = InetAddress.getLocalHost();
            byte[] ipRawData = ipAddr.getAddress();

            // Convert each byte to a hex String.
            hostPrefix = "";

            // Each signed byte is shifted into the range 0 to 255 and written in unpadded hex: -64
            // becomes 64, written "40", and 5 becomes 133, written "85".
            for (int i = 0; i < ipRawData.length; i++)
                hostPrefix += Integer.toString(ipRawData[i] + 128, 16);

            hostPrefix += ":"; // delimit hostPrefix from the UID.
        } catch (Exception e) {
            // This fallback prefix has no colon delimiter.
            hostPrefix = "UnknownHost";
        }

    }

	public Test() {
	}

	public static String getId() {
		lastId = hostPrefix + new UID().toString();
		return lastId;
	}

	public static String getLastId() {
		return lastId;
	}
	
	public static void main(String[] args) {
		String id = Test.getId();
		System.out.println("new id is:"+id);
	}
}
