package com.beldaza.tools.android;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The root shell: as root on Linux, su opens a root shell, which stands in for the device's.
 */
public class CommandRootTest {

    @Test
    public void rootShellRunsCommandsAndExits() throws Exception {
        CommandRoot root = new CommandRoot();
        // Passes only where su gives a root shell, as for root on Linux.
        assertTrue(root.isRoot());
        root.execute("echo hello");
        assertEquals("hello", root.getLineResult());
        // The shell exits with the status of its last command
        root.execute("(exit 3)");
        // The subshell exits with 3 while the shell stays up, so exit returns 3.
        assertEquals(3, root.exit());
    }
}
