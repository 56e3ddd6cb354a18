package app.net;

/**
 * Exception carrying an error code received in a frame, optional data about the error
 * and whether the operation may be retried.
 */
public class ProtocolException extends Exception
{	  public final ErrorCode code;	/**<code that identifies the error*/
	  public final byte[] data;	/**<data that optionally refines the info about this error*/
	  public final boolean recoverable;/**<true when the operation may be retried, false otherwise*/

	  public ProtocolException(ErrorCode code, byte[] data, boolean canRetry)
	  {	super(code.getDescription());
		this.code = code;
		this.data = data;
		recoverable = canRetry;
	  }

	  /**
	   * The data stays null in this form.
	   */
	  public ProtocolException(ErrorCode code, boolean canRetry)
	  {	this(code,null,canRetry);
	  }

	  public ErrorCode getCode()
	  {	  return code;
	  }

	  public byte[] getData()
	  {	  return data;
	  }

	  //return true if the operation may be retried
	  public boolean isRecoverable()
	  {	  return recoverable;
	  }
}
