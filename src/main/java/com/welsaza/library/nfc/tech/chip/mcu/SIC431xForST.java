/*
 * Drives a microcontroller attached to the NFC chip's UART bridge by sending command frames
 * through nfcCommunicate, either as TXRU frames or as TRXRU frames when the caller uses a
 * WithReceiver method. Multi-stage bootloader commands are expanded in uartFullCommands into their
 * stages. Each later stage is sent only when checkDataReceive recorded an ACK in the previous
 * reply's second byte and the tag is still alive. bootloader uses GPIO pins, erase, sliced writes,
 * read-back and a final jump to flash a file. fileTansfer splits a file behind a small header into
 * payload-sized frames. The response flag and streaming mode are static, so every instance shares
 * them.
 */
package com.welsaza.library.nfc.tech.chip.mcu;

import android.app.Activity;
import android.content.Context;
import android.text.format.Time;

import com.welsaza.library.nfc.CommandsHandler;
import com.welsaza.library.nfc.tech.chip.SIC431x;
import com.welsaza.library.nfc.tech.chip.SICCommands;
import com.welsaza.library.nfc.tech.chip.inf.GPIOHandler;
import com.welsaza.library.nfc.tech.chip.inf.UARTHandler;
import com.welsaza.library.nfc.tech.optional.UARTCommands;
import com.welsaza.library.utils.BootloaderBuffer;
import com.welsaza.library.utils.FileHandler;
import com.welsaza.library.utils.FileUtils;
import com.google.common.base.Preconditions;
import com.welsaza.library.utils.SICLog;
import com.welsaza.library.utils.Tools;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class SIC431xForST extends SIC431x implements GPIOHandler, UARTHandler {

    /**
     * Holds the class of the last reply: ACK, NACK or FLAG_BL_NULL for anything else.
     * checkDataReceive writes it and isBootloaderSuccess reads it.
     */
    private static byte mBLResponseFlags = STM32Registers.FLAG_BL_NULL;
    /**
     * True only while the write-memory data stage is being sent, which makes the plain-command
     * branch split that payload into MAX_SIZE_PAYLOAD frames.
     */
    private static boolean mStreaming = false;

    public SIC431xForST(Activity activity) {
        super(activity);
    }

    public SIC431xForST(Context context) {
        super(context);
    }

    /**
     * These three overloads and the three WithReceiver ones differ only in the duplex mode, TXRU
     * or TRXRU. Each passes null for an address or data it does not take.
     */
    public byte[] uartCommunicate(CommandsHandler cmd) {
        return uartFullCommands(SICCommands.TXRU, cmd, null, null);
    }

    public byte[] uartCommunicate(CommandsHandler cmd, byte[] data) {
        return uartFullCommands(SICCommands.TXRU, cmd, null, data);
    }

    public byte[] uartCommunicate(CommandsHandler cmd, byte[] addr, byte[] data) {
        return uartFullCommands(SICCommands.TXRU, cmd, addr, data);
    }

    public byte[] uartCommunicateWithReceiver(CommandsHandler cmd) {
        return uartFullCommands(SICCommands.TRXRU, cmd, null, null);
    }

    public byte[] uartCommunicateWithReceiver(CommandsHandler cmd, byte[] data) {
        return uartFullCommands(SICCommands.TRXRU, cmd, null, data);
    }

    public byte[] uartCommunicateWithReceiver(CommandsHandler cmd, byte[] addr, byte[] data) {
        return uartFullCommands(SICCommands.TRXRU, cmd, addr, data);
    }

    /**
     * Returns the last reply received, or null when the tag is not alive or when an exception
     * comes before any reply. Composite bootloader commands call back into
     * uartCommunicateWithReceiver with their stage commands. Those stage commands match no
     * composite branch, so they reach the final else and go straight to nfcCommunicate.
     */
    private byte[] uartFullCommands(SICCommands duplex, CommandsHandler command, byte[] address, byte[] data) {
        byte[] receive = null;
        if(!isTagAlive()) {
            SICLog.e("SIC431x$uartCommunicate", "Block data transmission");
        } else {
            try {
                // Only the plain-command branch sends this payload; each composite stage builds
                // its own buffer in the nested call.
                byte[] payload = command.getBuffer(data);
                // Read memory runs init, then the address, then the byte count. Each step runs
                // only if the one before left an ACK. The returned reply is the last stage that
                // ran.
                if (command.equals(STM32Commands.BOOTLOADER_READ_MEMORY)) {
                    receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_READ_MEMORY_INIT);
                    if (isBootloaderSuccess()) {
                        receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_READ_MEMORY_ADDRESS, address);
                        if (isBootloaderSuccess()) {
                            receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_READ_MEMORY_BYTES, data);
                            if (isBootloaderSuccess()) {
                            }
                        }
                    }
                } else if (command.equals(STM32Commands.BOOTLOADER_GO)) {
                    // Go takes its jump address from data, not from address.
                    receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_GO_INIT);
                    if (isBootloaderSuccess()) {
                        receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_GO_ADDRESS, data);
                        if (isBootloaderSuccess()) {
                        }
                    }
                } else if (command.equals(STM32Commands.BOOTLOADER_WRITE_MEMORY)) {
                    receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_WRITE_MEMORY_INIT);
                    if (isBootloaderSuccess()) {
                        receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_WRITE_MEMORY_ADDRESS, address);
                        if (isBootloaderSuccess()) {
                            // Exceptions in the nested call are caught and logged there, so the
                            // call returns normally and the flag is cleared before the next
                            // command.
                            mStreaming = true;
                            receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_WRITE_MEMORY_BYTES, data);
                            mStreaming = false;
                            if (isBootloaderSuccess()) {
                            }
                        }
                    }
                } else if (command.equals(STM32Commands.BOOTLOADER_ERASE_MEMORY)) {
                    receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_ERASE_MEMORY_INIT);
                    if (isBootloaderSuccess()) {
                        receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_ERASE_MEMORY_ACTION, data);
                        if (isBootloaderSuccess()) {
                        }
                    }
                } else if (command.equals(STM32Commands.BOOTLOADER_EXTENDED_ERASE_MEMORY)) {
                    receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_EXTENDED_ERASE_MEMORY_INIT);
                    if (isBootloaderSuccess()) {
                        receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_EXTENDED_ERASE_MEMORY_ACTION, data);
                        if (isBootloaderSuccess()) {
                        }
                    }
                } else if (command.equals(STM32Commands.BOOTLOADER_WRITE_PROTECT_SECTORS)) {
                    receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_WRITE_PROTECT_SECTORS_INIT);
                    if (isBootloaderSuccess()) {
                        // The number and codes stages go out through the TXRU overload, and only
                        // the checksum stage uses TRXRU. All three stages receive the same data
                        // array.
                        receive = uartCommunicate(STM32Commands.BOOTLOADER_WRITE_PROTECT_SECTORS_NUMBER_OF_SECTORS, data);
                        if (isBootloaderSuccess()) {
                            receive = uartCommunicate(STM32Commands.BOOTLOADER_WRITE_PROTECT_SECTORS_SECTORS_CODES, data);
                            if (isBootloaderSuccess()) {
                                receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_WRITE_PROTECT_SECTORS_CHECKSUM, data);
                                if (isBootloaderSuccess()) {
                                }
                            }
                        }
                    }
                } else {
                    // Slices the payload into frames of at most MAX_SIZE_PAYLOAD. Every frame but
                    // the last goes as TXRU, and the last uses the caller's duplex. For example,
                    // if the limit were 100, a 250-byte payload would go as 100 and 100 with TXRU,
                    // then 50 with duplex.
                    if(mStreaming) {
                        int index = 0;
                        int size_to_send;
                        do {
                            size_to_send = Math.min(payload.length - index, FileHandler.MAX_SIZE_PAYLOAD);
                            byte[] payloadForSend = new byte[size_to_send];
                            System.arraycopy(payload, index, payloadForSend, 0, size_to_send);
                            index += size_to_send;
                            if(payload.length > index) {
                                receive = nfcCommunicate(SICCommands.TXRU, payloadForSend);
                            } else {
                                receive = nfcCommunicate(duplex, payloadForSend);
                            }
                            // A frame that did not complete ends the loop at once and returns that
                            // frame's reply.
                            if(!isSendCompleted()) {
                                return receive;
                            }
                        } while(payload.length > index);
                    } else {
                        receive = nfcCommunicate(duplex, payload);
                    }
                }
            } catch (Exception e) {
                if(e != null) {
                    SICLog.e("SIC431xForST$uartFullCommands", "Command is " + command.toString());
                    SICLog.e("SIC431xForST$uartFullCommands", "Address is " + Tools.parseByteArrayToHexString(address));
                    SICLog.e("SIC431xForST$uartFullCommands", "Data is " + Tools.parseByteArrayToHexString(data));
                }
                // After any exception the command, address and data are logged in hex. The method
                // then returns whatever reply arrived before the failure.
                cleanFlags();
            }
        }
        return receive;
    }

    @Override
    protected void checkDataReceive(byte[] buffer) {
        // The parent handles the buffer first. A null buffer or one shorter than two bytes throws
        // inside the try and is swallowed, so the previous flag stays as it was.
        super.checkDataReceive(buffer);
        try {
            Preconditions.checkNotNull(buffer);
            if( buffer[1] == STM32Registers.FLAG_BL_ACK || buffer[1] == STM32Registers.FLAG_BL_NACK) {
                mBLResponseFlags = buffer[1];
            } else {
                mBLResponseFlags = STM32Registers.FLAG_BL_NULL;
            }
        } catch (Exception e) {

        }
    }

    /**
     * NACK, FLAG_BL_NULL or a tag that is no longer alive all count as failure.
     */
    public boolean isBootloaderSuccess() {
        return ((mBLResponseFlags == STM32Registers.FLAG_BL_ACK) && isTagAlive());
    }

    /**
     * Flashes the file record by record. Each record goes through write, read-back and rewrite of
     * differing bytes; then one jump goes to the last record's jump address. Returns false on the
     * first exception; the bootloader pins are released either way.
     */
    public boolean bootloader(String filename) {
        try {
            SICLog.i("SUC431x$bootloader", "Step 0 Check file");
            BootloaderBuffer.storeFileToBuffer(filename);

            SICLog.i("SUC431x$bootloader", "Step 1 Prepare Bootloader");
            // Both pins are made outputs and driven high. Reset is then pulsed low and high while
            // BOOT0 stays high, so the microcontroller restarts with BOOT0 set.
            setPinGPIOOutputDirection(STM32Registers.RESETPIN | STM32Registers.BOOT0PIN);
            setPinGPIOLogicHigh(STM32Registers.RESETPIN | STM32Registers.BOOT0PIN);

            setPinGPIOLogicLow(STM32Registers.RESETPIN);
            setPinGPIOLogicHigh(STM32Registers.RESETPIN);

            SICLog.i("SUC431x$bootloader", "Step 2 Bootloader INIT");
            uartCommunicateWithReceiver(STM32Commands.ENTER_BOOTLOADER);

            SICLog.i("SUC431x$bootloader", "Step 3 ERASE");
            // A response time is set before each phase: 5 for erase, 3 for writing, 6 for
            // read-back, and 0 again on exit.
            setResponseTime(5);
            // Global mass erase runs once, before any record is written; the composite command
            // sends the init and action stages.
            uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_EXTENDED_ERASE_MEMORY, STM32Registers.EXTENDED_EREASE_MEMORY_GLOBAL_MASS);

            byte[] buffer;
            byte[] bytesForSend;
            int offset = 0;
            int maxSends = 0;
            int dataLength = 0;
            for (int rIndex = 0; rIndex < BootloaderBuffer.getLengthRecords(); rIndex++) {
                offset = 0;
                int startAddress = Tools.parseByteArrayToInt(BootloaderBuffer.getAddrRecord(rIndex));
                // Number of slices for the record. For example, with a 600-byte record and a
                // 256-byte limit there would be 3 slices of 256, 256 and 88 bytes.
                maxSends = (int) Math.ceil((double)BootloaderBuffer.getDataLengthRecord(rIndex)/FileHandler.MAX_SIZE_DATA_BL);
                SICLog.i("SUC431x$bootloader", "Step 4 WRITE " + "End of file?");
                setResponseTime(3);
                // Slice addresses and data are prepared up front, so the read-back pass reuses the
                // same addresses and lengths.
                byte[][] data = new byte[maxSends][];
                byte[][] address = new byte[maxSends][];
                for(int index = 0; index < maxSends; index++) {
                    dataLength = Math.min(BootloaderBuffer.getDataLengthRecord(rIndex) - offset, FileHandler.MAX_SIZE_DATA_BL);

                    data[index] = new byte[dataLength];
                    // The slice address is the record's whole start address plus the offset, as
                    // 4 bytes.
                    address[index] = Tools.parseFixIntToByteArray(startAddress + offset, 4);

                    System.arraycopy(BootloaderBuffer.getDataRecord(rIndex), offset, data[index], 0, dataLength);
                    offset+=dataLength;
                }
                for(int index = 0; index < maxSends; index++) {
                    // Write replies are not examined here; the read-back pass is what detects
                    // bytes that differ.
                    uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_WRITE_MEMORY, address[index], data[index]);
                }

                SICLog.i("SUC431x$bootloader", "Step 5 READ " + "End of file?");
                setResponseTime(6);
                offset = 0;
                buffer = new byte[BootloaderBuffer.getDataLengthRecord(rIndex)];
                for(int index = 0; index < maxSends; index++) {
                    // The requested length is sent as a single byte equal to the slice length.
                    // Each reply loses its first two bytes and its last byte. For example, a
                    // 19-byte reply for a 16-byte slice gives bytes 2 to 17.
                    byte[] receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_READ_MEMORY, address[index], (new byte[]{(byte)data[index].length}));
                    dataLength = receive.length - 3;
                    System.arraycopy(receive, 2, buffer, offset, dataLength);
                    offset+=dataLength;
                }

                // Rewrite up to 4 bytes wherever the read-back differs from the record
                for(int byteReadIndex = 0; byteReadIndex < BootloaderBuffer.getDataLengthRecord(rIndex); byteReadIndex++) {
                    // Starts writing at the first differing byte and writes up to 4 bytes. The
                    // index then jumps so the loop's increment lands just past them. For example,
                    // a mismatch at 10 in a 12-byte record writes bytes 10 and 11 and ends the
                    // loop.
                    if (buffer[byteReadIndex] != BootloaderBuffer.getDataRecord(rIndex)[byteReadIndex]) {
                        byte[] addr = Tools.parseFixIntToByteArray(startAddress + byteReadIndex, 4);
                        int payloadSize = Math.min(BootloaderBuffer.getDataLengthRecord(rIndex) - byteReadIndex, 4);
                        bytesForSend = new byte[payloadSize];
                        System.arraycopy(BootloaderBuffer.getDataRecord(rIndex), byteReadIndex, bytesForSend, 0, payloadSize);
                        uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_WRITE_MEMORY, addr, bytesForSend);
                        byteReadIndex += payloadSize - 1;
                    }
                }
            }

            // One Go after every record is written, to the last record's jump address.
            SICLog.i("SUC431x$bootloader", "Step 6 Go to start address");
            uartCommunicate(STM32Commands.BOOTLOADER_GO, BootloaderBuffer.getJumpRecord(BootloaderBuffer.getLengthRecords() - 1));
        } catch (Exception e) {
            // Any failure in any step, even the file check, is logged. The pins are then released
            // through exitBootloader before false is returned.
            SICLog.e("SIC431x$Bootloader", e.getMessage());
            exitBootloader();
            return false;
        }
        exitBootloader();
        return true;
    }

    /**
     * Drives BOOT0 back down and pulses the reset pin low then high, as on entry. Errors here
     * are only logged, so a failed exit never changes bootloader's result.
     */
    private void exitBootloader() {
        try {
            setPinGPIOLogicLow(STM32Registers.BOOT0PIN);

            setPinGPIOLogicLow(STM32Registers.RESETPIN);
            setPinGPIOLogicHigh(STM32Registers.RESETPIN);
            // Restores the response time that the bootloader phases raised.
            setResponseTime(0);
        } catch (Exception e) {
            SICLog.e("SIC431x$Bootloader", "Last step exit bootloader");
        }
    }

    /**
     * Advances through the frames by the index each call returns and stops at the first incomplete
     * send. When the file cannot be read, divideFile returns no frames, so the loop never runs and
     * the result is true.
     */
    public boolean fileTansfer(String filename) {
        byte[][] data = divideFile(filename);
        boolean success = true;
        int index = 0;
        int dalen = data.length;
        while (index < dalen) {
            try {
                index = fileTansfer(data, index);
            } catch (IOException e) {
                success = false;
                break;
            }
        }
        return success;
    }

    /**
     * Every frame but the last goes as SEND_MULTIPLE_PACKET and the last as SEND_SINGLE_PACKET, so
     * a one-frame file sends only the single-packet command. Returns index + 1, or throws
     * IOException when the send did not complete.
     */
    public int fileTansfer(byte[][] data, int index) throws IOException {
        int dalen = data.length;
        if(index < dalen -1) {
            uartCommunicate(UARTCommands.SEND_MULTIPLE_PACKET, data[index]);
        } else {
            uartCommunicate(UARTCommands.SEND_SINGLE_PACKET, data[index]);
        }

        if (!isSendCompleted()) {
            throw new IOException();
        } else {
            return index + 1;
        }
    }

    /**
     * Builds one buffer from a header and the content of a single read of at most 115200 bytes.
     * The buffer is then cut into MAX_SIZE_PAYLOAD frames. Any exception yields an empty array.
     */
    public byte[][] divideFile(String fullfilename) {
        byte[] temp = new byte[115200];
        byte[] buffer;
        byte[][] data;
        try {
            BufferedInputStream bufferedInput = new BufferedInputStream(new FileInputStream(
                    fullfilename));
            String filename = FileUtils.getFileNameFromFilePath(fullfilename);
            // The name is cut at its first dot, so "a.b.txt" becomes "a". A name with no dot gives
            // indexOf -1, and the substring exception returns an empty array.
            filename = filename.substring(0, filename.indexOf("."));
            SICLog.i("divideFile$Filename", filename);

            // An empty file makes read return -1. The header then does not fit in the buffer, and
            // the resulting exception yields an empty array.
            int dalen = bufferedInput.read(temp);
            // The 5 counts 3 size bytes, one type byte and one name-length byte. For example, a
            // name "log" with 100 content bytes gives fullSize 108.
            int fullSize = filename.length() + 5 + dalen;
            int sends = (int) Math.ceil((double)fullSize / FileHandler.MAX_SIZE_PAYLOAD);

            buffer = new byte[fullSize];

            // Header: 3-byte total size, file type, name length, name
            int headerOffset =0;
            // The size field stores fullSize plus the frame count. For example, with a limit of 50
            // and fullSize 108 there are 3 frames, so the field holds 111.
            System.arraycopy(Tools.parseFixIntToByteArray(fullSize + sends, 3), 0, buffer, headerOffset, 3);
            headerOffset+=3;
            buffer[headerOffset++] = (byte) FileUtils.getFileTypeFromFile(fullfilename);
            buffer[headerOffset++] = (byte) filename.length();

            // Converts the name to hex and back to bytes, then copies filename.length() bytes of
            // the result after the length byte.
            System.arraycopy(Tools.parseHexStringToByteArray(Tools.toHex(filename)), 0, buffer,
                    headerOffset, filename.length());
            headerOffset+=filename.length();

            System.arraycopy(temp, 0, buffer, headerOffset, dalen);

            bufferedInput.close();

        }catch (FileNotFoundException e) {
            SICLog.i("SIC431x$divideFile", e.toString());
            return new byte[0][0];

        } catch (Exception e) {
            SICLog.i("SIC431x$divideFile", e.toString());
            return new byte[0][0];
        }

        // Equals sends, because buffer.length is fullSize.
        int time = (int) Math.ceil((double)buffer.length / FileHandler.MAX_SIZE_PAYLOAD);
        data = new byte[time][];
        int offset = 0, dalen;

        for (int i = 0; i < time; i++) {
            dalen = Math.min(buffer.length - offset, FileHandler.MAX_SIZE_PAYLOAD);
            data[i] = new byte[dalen];
            System.arraycopy(buffer, offset, data[i], 0, dalen);
            offset += dalen;
        }
        return data;
    }

    public void mcuIOControl(byte spin, boolean logic) throws IOException {
        // Sends SET_PIN with the pin and a level byte, 0xFF for high and 0x00 for low. Throws
        // IOException if the send did not complete; otherwise cleanFlags is called.
        byte checked = (logic) ? (byte) 0xFF : (byte) 0x00;
        uartCommunicate(STM32Commands.SET_PIN, new byte[]{spin, checked});

        if(!isSendCompleted()){
            throw new IOException();
        } else {
            cleanFlags();
        }
    }

    public void setLCDText(String text) throws IOException {
        try {
            // Empty text is replaced by a single space so the payload is never empty. A null text
            // throws NullPointerException, which this catch does not cover.
            byte[] payload = text.getBytes("US-ASCII");
            if(payload == null || payload.length == 0) {
                payload = new byte[]{0x20};
            }
            uartCommunicate(STM32Commands.GPIO, payload);

            if(!isSendCompleted()) {
                throw new IOException();
            } else {
                cleanFlags();
            }
        } catch (UnsupportedEncodingException e) {
            cleanFlags();
        }
    }

    public void sendCurrentTimeViaUART() {
        // Six bytes in the device's current time zone: year minus 2000, then month shifted from
        // 0-based to 1-based, then day, hour, minute and second. The reply is not checked.
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        uartCommunicate(STM32Commands.TIMER, new byte[] {
                (byte)(today.year-2000), (byte)(today.month+1), (byte)today.monthDay,
                (byte)today.hour, (byte)today.minute, (byte)today.second });
    }
}
