package com.beldaza.tools.android;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs commands through a root shell ("su")
 */
public class CommandRoot {

	/**
	 * One "su" process per instance; every command written here runs in that same shell, so state
	 * like the remount carries over.
	 */
	private final Process process;
	private final DataOutputStream output;
	private final BufferedReader reader;
	
	/**
	 * Constructor
	 * @throws IOException
	 */
	public CommandRoot() throws IOException{
		super();
		process = Runtime.getRuntime().exec("su");
		output = new DataOutputStream(process.getOutputStream());
		reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	}

	/**
	 * Exit root
	 * @return	exit value of the shell, -1 on error
	 */
	public int exit() {
		int result = -1;
		try {
			try {
				// The shell must exit on its own before waitFor can return; destroy then runs
				// whether or not that worked.
				execute("exit");
				result = process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			process.destroy();
		}
		return result;
	}

	/**
	 * Execute command
	 * @param cmd	command
	 * @throws IOException
	 */
	public void execute(String cmd) throws IOException {
		// The newline submits the command; without it the shell keeps waiting for input.
		output.writeBytes(cmd + '\n');
		output.flush();
	}

	/**
	 * Get next line
	 * @return	next output line, null at end of stream
	 * @throws IOException
	 */
	public String getLineResult() throws IOException{
		return reader.readLine();
	}
	
	/**
	 * Check if we have a su access
	 * @return	true if got su access
	 */
	public boolean isRoot(){
		boolean result = false;
		try {
			execute("id");
			// Only the first output line is read, so output left over from earlier commands would
			// be taken as the id result.
			String s = getLineResult();
			if (s == null){
				result = false;
			}else{
				if (s.contains("uid=0")){
					result = true;
				}else{
					result = false;
				}
			}
		} catch (IOException e) {
			result = false;
		}
		return result;
	}

}
