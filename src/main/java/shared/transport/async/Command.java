package shared.transport.async;

/**
 * One step for a connection thread; write commands are pooled and reused.
 */
public class Command {
	public enum CommandType {
		eOpen,
		eWrite,
		eCancel,
		eClose
	}

	public CommandType type;
	public byte[] data;
	public int length;

	/**
	 * Copies the bytes into this command's own buffer, which grows when too small.
	 */
	public void setData(byte[] bytes) {
		// The buffer only grows, so a reused command can hold more bytes than length; read only
		// length of them.
		if (data == null || data.length < bytes.length) {
			data = new byte[bytes.length];
		}
		System.arraycopy(bytes, 0, data, 0, bytes.length);
		length = bytes.length;
	}
}
