/*
 * Holds a single boolean, slaveChainExpanded, behind a plain getter and setter that fire no change
 * events.
 */
package cz.ralsato.conftool.device;

public class BasicMasterDevice {
	private boolean slaveChainExpanded;

	public boolean isSlaveChainExpanded() {
		return slaveChainExpanded;
	}

	public void setSlaveChainExpanded(boolean slaveChainExpanded) {
		this.slaveChainExpanded = slaveChainExpanded;
	}
	
	
}
