// Stand-in for the capture core's side of a chip (eMRTD) reading (the native core can't be had): the
// NFC pipe. Told that a chip was found (nfcInitMessage), it sends the SDK the APDUs that select the
// eMRTD application, select the file of the data page (EF.DG1) and read it; from the chip's answers
// (nfcMessage) it ends the reading with the data page's codeline and the fields read from it
// (nfcResult), or, when an answer is missing or refused, with an empty APDU list (the SDK's
// NFC_ERROR). It does no access control (BAC/PACE) and no check of the document's signatures.
package com.welnolin.android.sdkapi;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.welnolin.android.etrace.utils.exceptions.NativeException;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class SdkNfcPipe extends SdkPipe {

    private static final byte[] SELECT_EMRTD = {0x00, (byte) 0xA4, 0x04, 0x0C, 0x07, (byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private static final byte[] SELECT_DG1 = {0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x01, 0x01};
    /** From the file's start, up to 256 bytes: the whole of a data page's DG1. */
    private static final byte[] READ_BINARY = {0x00, (byte) 0xB0, 0x00, 0x00, 0x00};

    public SdkNfcPipe() {
        super(ComponentType.NFC);
    }

    @Override
    public void publish(String moduleName, byte[] data) throws NativeException {
        super.publish(moduleName, data);
        ZmqProtobuf.ZMQMsg message;
        try {
            message = ZmqProtobuf.ZMQMsg.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            throw new NativeException("Invalid message: " + e.getMessage());
        }
        if (message.hasNfcInitMessage()) {
            ZmqProtobuf.NFCMessage.Builder apdus = ZmqProtobuf.NFCMessage.newBuilder();
            for (byte[] apdu : new byte[][] {SELECT_EMRTD, SELECT_DG1, READ_BINARY}) {
                apdus.addApdu(ByteString.copyFrom(apdu));
            }
            deliver(ZmqProtobuf.ZMQMsg.newBuilder().setNfcMessage(apdus).build().toByteArray());
        } else if (message.hasNfcMessage()) {
            deliver(end(message.getNfcMessage().getApduList()).build().toByteArray());
        }
    }

    /** The reading's end from the answers to SELECT_EMRTD, SELECT_DG1 and READ_BINARY. */
    private static ZmqProtobuf.ZMQMsg.Builder end(List<ByteString> answers) {
        ZmqProtobuf.ZMQMsg.Builder end = ZmqProtobuf.ZMQMsg.newBuilder();
        String codeline = answers.size() == 3 && answers.stream().allMatch(SdkNfcPipe::accepted) ? codeline(answers.get(2)) : "";
        if (codeline.length() != 88) {
            return end.setNfcMessage(ZmqProtobuf.NFCMessage.getDefaultInstance());
        }
        // A passport's codeline: type, state, then SURNAME<<GIVEN<NAMES on the first 44 characters,
        // the document number first on the second line.
        String[] names = codeline.substring(5, 44).split("<<", 2);
        return end.setNfcResult(ZmqProtobufResponse.Document.newBuilder()
                .setCodeline(codeline)
                .addFields(field("LAST_NAME", names[0]))
                .addFields(field("FIRST_NAME", names.length > 1 ? names[1] : ""))
                .addFields(field("DOCUMENT_NUMBER", codeline.substring(44, 53))));
    }

    /** An answer ends with its status word, 90 00 when the command was carried out. */
    private static boolean accepted(ByteString answer) {
        int n = answer.size();
        return n >= 2 && answer.byteAt(n - 2) == (byte) 0x90 && answer.byteAt(n - 1) == 0x00;
    }

    /** DG1 is tag 61 holding tag 5F1F, the codeline, each with a one-byte length. */
    private static String codeline(ByteString answer) {
        byte[] dg1 = answer.substring(0, answer.size() - 2).toByteArray();
        for (int at = 0; at + 3 <= dg1.length; at++) {
            if (dg1[at] == 0x5F && dg1[at + 1] == 0x1F) {
                return new String(dg1, at + 3, Math.min(dg1[at + 2] & 0xFF, dg1.length - at - 3), StandardCharsets.US_ASCII);
            }
        }
        return "";
    }

    private static ZmqProtobufResponse.DocumentField field(String name, String value) {
        return ZmqProtobufResponse.DocumentField.newBuilder().setName(name).setValue(value.replace('<', ' ').trim()).build();
    }
}
