package com.beldaza.communication.nativesystem;

import com.beldaza.communication.IUart;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements the UART protocol using the RxTx driver
 *
 */
public class Uart implements IUart {

    private SerialPort serialPort;
    private boolean opened = false;

    /**
     * Creates a new UART object
     *
     * @param portName Name of port. Format depending on operating system (like
     * COM1 or /dev/ttyUSB0)
     * @param msTimeout Timeout in milliseconds
     * @throws IOException
     */
    public Uart(String portName, int msTimeout) throws IOException {
        try {
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
            // The class name is passed as the owner label that RxTx reports for a port in use.
            CommPort commPort = portId.open(this.getClass().getName(), msTimeout);

            // Only serial ports are accepted; any other port type is reported as nonexistent.
            if (commPort instanceof SerialPort) {
                serialPort = (SerialPort) commPort;
            } else {
                // Released, then thrown here so the catch below turns it into the same IOException
                // as an unknown name.
                commPort.close();
                throw new NoSuchPortException();
            }
        } catch (PortInUseException ex) {
            throw new IOException("The port requested is currently in use");
        } catch (NoSuchPortException ex) {
            throw new IOException("The requested Port does not exist");
        }
    }

    /**
     * Creates a new UART object with default timeout of 5s
     *
     * @param portName Name of port. Format depending on operating system (like
     * COM1 or /dev/ttyUSB0)
     * @throws IOException
     */
    public Uart(String portName) throws IOException {
        // 5000 ms is the open timeout used when none is given.
        this(portName, 5000);
    }

    /**
     * Set status of RTS pin
     *
     * @param enable true to activate RTS pin false to disable RTS pin
     */
    public void setRTS(boolean enable) {
        serialPort.setRTS(enable);
    }

    /**
     * Set status of DTR pin
     *
     * @param enable true to activate DTR pin false to disable DTR pin
     */
    public void setDTR(boolean enable) {
        serialPort.setDTR(enable);
    }

    /**
     * Marks the serial port as open
     *
     * @return Always true
     * @throws IOException
     */
    @Override
    public boolean open() throws IOException {
        // Only a flag; the port was already opened by the constructor, so this does no I/O.
        opened = true;
        return opened;
    }

    /**
     * Closes serial port
     */
    @Override
    public void close() {
        // The flag is cleared before closing so isOpen reports false even if closing fails.
        opened = false;
        serialPort.close();
    }

    /**
     * Receives information on whether the serial port is marked open
     *
     * @return Returns true if the port is marked open, false otherwise
     */
    @Override
    public boolean isOpen() {
        return opened;
    }

    /**
     * Sets serial parameters
     *
     * @param baud Baud rate
     * @param databits Number of data bits
     * @param stopbits Number of stop bits
     * @param parity Parity mode
     * @throws IOException
     */
    @Override
    public void setParameters(int baud, int databits, int stopbits, int parity) throws IOException {
        try {
            serialPort.setSerialPortParams(baud, databits, stopbits, parity);
        } catch (UnsupportedCommOperationException uoe) {
            // Only the message is kept; the cause is dropped.
            throw new IOException(uoe.getMessage());
        }
    }

    /**
     * Returns the output stream of the serial port
     *
     * @return The output stream of the serial port
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        return serialPort.getOutputStream();
    }

    /**
     * Returns the input stream of the serial port
     *
     * @return The input stream of the serial port
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return serialPort.getInputStream();
    }

    /**
     * Returns an array of Strings containing the names of all the serial ports
     *
     * @return An array of Strings containing the names of all the serial ports
     */
    public static String[] list() {
        Vector<String> list = new Vector<String>();
        Enumeration<?> serialPortEnum = CommPortIdentifier.getPortIdentifiers();
        while (serialPortEnum.hasMoreElements()) {
            CommPortIdentifier serialPortId = (CommPortIdentifier) serialPortEnum.nextElement();
            // Parallel and other port types are skipped.
            if (serialPortId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                list.add(serialPortId.getName());
            }
        }
        String[] out = new String[list.size()];
        list.toArray(out);
        return out;
    }
}
