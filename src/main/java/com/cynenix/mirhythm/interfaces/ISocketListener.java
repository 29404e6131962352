/*
 * Callback that receives raw byte arrays read from a socket.
 */
package com.cynenix.mirhythm.interfaces;

public interface ISocketListener {   
		
	public void receive(byte[] receiverByte);
}
