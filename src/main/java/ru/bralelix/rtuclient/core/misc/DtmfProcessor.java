/*
 * Sends a DTMF string one character per 200 ms tick through the native library for a single call.
 * sendDtmf queues the characters in order, and DtmfHandler sends each one when its tick comes.
 */
package ru.bralelix.rtuclient.core.misc;

import org.bralelix.libre.LibreNative;

import ru.bralelix.rtuclient.common.RtuLog;

public class DtmfProcessor extends TickQueue {
    public DtmfProcessor(DtmfHandler executor) {
        super(executor, 200);
    }

    public void sendDtmf(String dtmfStr) {
        RtuLog.d("DtmfProcessor.sendDtmf() " + dtmfStr);
        for (int i = 0; i < dtmfStr.length(); i++) {
            sendDtmfChar(dtmfStr.charAt(i));
        }
    }

    private void sendDtmfChar(char dtmfChar) {
        push(dtmfChar);
    }

    public static class DtmfHandler implements TickQueue.TickQueueExecutor {
        private final RtuClientCall call;

        public DtmfHandler(RtuClientCall rtuCall) {
            call = rtuCall;
        }

        @Override
        public void tickExecute(Object toCall) {
            // Anything other than a Character is ignored. If the call is not connected the
            // character is dropped, yet TickQueue still removes it from the queue.
            if (!(toCall instanceof Character))
                return;

            char dtmfChar = (Character) toCall;
            if (!call.isConnected())
                return;

            LibreNative.sendDtmf(
                    call.getSipAccount().getAccountHash(),
                    call.getSipCall().getCallId(),
                    dtmfChar
            );
        }
    }
}
