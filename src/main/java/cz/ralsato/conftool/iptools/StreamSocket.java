package cz.ralsato.conftool.iptools;

//Pøidává pro proudové spoje funkci close a isClosed. Tu by jakýkoliv datagramový spoj nutnì nemìl 
//Požadovat.
public interface StreamSocket extends SimpleSocket {
	/**
	 * Implementations report closed when their port or TCP socket is closed.
	 */
	public void close();
	public boolean isClosed();
}
