/**
 * Non-instantiable holder of a static log method whose body does nothing with the message.
 */
public final class Log
{
	private Log()
	{
	}

	public static final void log(String s)
	{
	}
}
