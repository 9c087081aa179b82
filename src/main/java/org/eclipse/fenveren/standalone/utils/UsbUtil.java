/*
 * Mutable bean pairing a USB identifier string with a status string.
 */
package org.eclipse.fenveren.standalone.utils;

public class UsbUtil {
	private String usb;
	private String status;
	
	public String getUsb() {
		return usb;
	}
	public void setUsb(String usb) {
		this.usb = usb;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
}
