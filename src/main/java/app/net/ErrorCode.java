package app.net;

//Error codes that a device sends as the command of a frame
public enum ErrorCode
{	UNKNOWN(0,"An unknown error occurred"),
	WRONG_DATETIME(1,"Date/Time error"),
	SYNCHRONIZATION(2,"Synchronization error"),
	WRONG_PASSWORD(3,"The password is incorrect"),
	BUSY(4,"Another client locked the device"),
	CLOSED(5,"Connection is closed"),
	DATA_LIMIT(6,"Data size limit reached"),
	TIMEOUT(7,"Connection timeout");

	private final int code;
	private final String description;

	ErrorCode(int code, String description)
	{	this.code = code;
		this.description = description;
	}

	/**
	 * The number a device sends. The values run 0 to 7 in declaration order.
	 */
	public int getCode()
	{	return code;
	}

	public String getDescription()
	{	return description;
	}

	//Returns null for a code that is no error
	public static ErrorCode fromCode(int code)
	{	for(ErrorCode value : values())
			if(value.code == code)
				return value;
		// Codes outside 0 to 7 give null. Code 0 gives UNKNOWN, not null.
		return null;
	}
}
