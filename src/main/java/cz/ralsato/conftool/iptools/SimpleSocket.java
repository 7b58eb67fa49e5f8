package cz.ralsato.conftool.iptools;

//Pøedek komunikaèních tøíd soketù

public interface SimpleSocket {
	/**
	 * Base for all socket classes. recv blocks in some implementations and returns null when empty
	 * in others.
	 */
	public void send(byte[] data);
	public byte[] recv();
}
