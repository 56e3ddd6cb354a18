/*
 * Chip programmer whose memories are named: open it, then erase, read, write or write a sector of
 * a memory at a start address, then close it.
 */
package com.beldaza.programming;

import java.io.IOException;

/**
 * Chip programmer
 *
 */
public interface IProgramming {

    boolean open() throws IOException;

    void close();

    String[] getMemories();

    boolean erase(String memory) throws IOException;

    byte[] read(String memory, int address, int length) throws IOException;

    boolean write(String memory, int address, byte[] data) throws IOException;

    boolean writeSector(String memory, int address, byte[] data) throws IOException;
}
