/*
 * Defines a checked exception family: an abstract base that only carries a message, and ten static
 * nested subclasses, one per kind of failure, each with a single message constructor. Because the
 * base is abstract, code throws a subclass. Callers can catch the base to handle every case, or
 * catch one subclass to handle only that case.
 */
package com.brametro.android.tactivo.sdk;

/**
 * Tactivo Exception.
 */
public abstract class TactivoException extends Exception {
	
	/**
	 * Every subclass hands its text straight to this constructor, so getMessage returns the text
	 * given where the exception is thrown.
	 */
	public TactivoException(String log) {
		super(log);
	}
	
	public static class TactivoInitException extends TactivoException {
		public TactivoInitException(String log) {
			super(log); 
		}
	}
	
	public static class ConnectDeviceException extends TactivoException {
		public ConnectDeviceException(String log) {
			super(log); 
		} 
	}
	
	public static class NoDeviceFoundException extends TactivoException {
		public NoDeviceFoundException(String log) {
			super(log); 
		} 
	}

	public static class MultipleDevicesFound extends TactivoException {
		public MultipleDevicesFound(String log) {
			super(log);
		}
	}

	public static class DisconnectDeviceError extends TactivoException {
		public DisconnectDeviceError(String log) {
			super(log); 
		}
	}

	public static class CloseError extends TactivoException {
		public CloseError(String log) {
			super(log); 
		} 
	}
	
	public static class DeviceInformationError extends TactivoException {
		public DeviceInformationError(String log) {
			super(log); 
		} 
	}
	
	public static class GetLogError extends TactivoException {
		public GetLogError(String log) {
			super(log); 
		} 
	}
	
	public static class UpgradeError extends TactivoException {
		public UpgradeError(String log) {
			super(log); 
		} 
	}
	
	public static class InvalidStateError extends TactivoException {
		public InvalidStateError(String log) {
			super(log); 
		}
	}

}
