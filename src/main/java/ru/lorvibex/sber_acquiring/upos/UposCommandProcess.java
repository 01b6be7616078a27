/*
 * Runs one terminal command dialog on a background thread and hands its final raw response back
 * through a future. execute starts a thread that calls runCommand. runCommand either does a single
 * raw status exchange or the full transaction path: drain stale frames, send GetReady, then send a
 * Transaction or Abort message and loop over inbound frames. In that loop, MasterCall frames are
 * answered from the shared instruction object, RunScreen frames get a continue reply, and Response
 * frames go into a session result that decides when the dialog ends. cancel clears the running
 * flag, after which the waiting loops throw a cancellation exception.
 */
package ru.lorvibex.sber_acquiring.upos;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import ru.lorvibex.sber_acquiring.AcquiringTrace;

/**
 * Each instance owns one future, created in the constructor; execute returns that same future each
 * time it is called.
 */
public class UposCommandProcess 
{
	private static final String TAG = "UposCommandProcess";

	/**
	 * Working copy of the request. The operation read from it picks the dialog path, and GetReady,
	 * Transaction and RunScreen messages are serialized from it.
	 */
	private Parameters parameters;
	/**
	 * Scratch state for the frame being handled. The receive loop clears its instruction, device
	 * code and data, parseMessageBody fills them, and the createResultMessage builders read them.
	 * runCommand replaces it on each run.
	 */
	private DeviceInstructionProcess instruction;
	private TerminalConnection terminalConnection;
	/**
	 * Completed once by the worker thread in execute, either with the response bytes or with an
	 * exception.
	 */
	private CompletableFuture<byte[]> future;
	/**
	 * Volatile because cancel writes it from a caller thread while the worker thread reads it
	 * between sends and receives.
	 */
	private volatile boolean isRunning = true;
	/**
	 * Recreated for each transaction, seeded with the current time; it supplies the ids for
	 * GetReady and for the Transaction or Abort message.
	 */
	private MessageId messageId;
	/**
	 * Holds the last Response frame of a dialog, or the raw status reply; the future is completed
	 * with it on success.
	 */
	private byte[] currentResponse;
	/**
	 * Set by failCommand and reset at the start of runTransaction; execute uses it as the
	 * exception message when a run returns false.
	 */
	private String lastFailureReason = "";
	/**
	 * Created fresh at the start of runTransactionCommand, so it stays null on the raw status path
	 * and before the first dialog.
	 */
	private TransactionSessionResult sessionResult;

	/**
	 * Prefixes for console dumps of sent and received frames and of TLV items; logMessage also
	 * traces a frame as "tx" only when the header equals sendHeader.
	 */
	private static final String sendHeader = "->";
	private static final String recvHeader = "<-";
	private static final String tlvHeader = "\ttlv";
	private static final String valHeader = "\t\tval";

	/**
	 * Used as exception messages, which reach the future unchanged, so a caller can tell a cancel
	 * on the terminal from a cancel by the app.
	 */
	private static final String CANCEL_ON_TERMINAL = "CANCELED_ON_TERMINAL";
	private static final String CANCEL_BY_APP = "CANCELED_BY_USER";

	public UposCommandProcess(Parameters p, TerminalConnection conn) 
	{
		// Keep an own copy of the caller's parameters
		parameters = new Parameters(p);
		// The connection is kept as given, not copied. A null connection is accepted here;
		// runTransaction later fails with terminal_connection_null, and runRawStatusRequest
		// returns false.
		terminalConnection = conn;
		future = new CompletableFuture<>();
	}

	// Execute command asynchronously
	public CompletableFuture<byte[]> execute() 
	{
		Log.i(TAG, "Starting async command for operation: " + parameters.getOperation());
		
		// Every call starts a new plain thread. A false result from runCommand becomes an
		// Exception carrying lastFailureReason, or "Command failed" when it is empty. Thrown
		// exceptions, including the cancel markers, go to completeExceptionally unchanged.
		new Thread(() -> 
		{
			try 
			{
				if (runCommand()) 
				{
					future.complete(currentResponse);
				} 
				else 
				{
					String reason = lastFailureReason != null && !lastFailureReason.isEmpty()
							? lastFailureReason : "Command failed";
					future.completeExceptionally(new Exception(reason));
				}
			} 
			catch (Exception e) 
			{
				Log.e(TAG, "Error in command execution", e);
				future.completeExceptionally(e);
			}
		}).start();
		
		return future;
	}
	
	// Cancel running operation
	public void cancel() 
	{
		Log.i(TAG, "Cancel requested for operation: " + parameters.getOperation());
		// The loops read this flag after a receive returns false, and then throw CANCEL_BY_APP.
		// interruptWaiting is asked to end the connection's current wait so that check is reached.
		isRunning = false;
		
		if (terminalConnection != null) 
		{
			terminalConnection.interruptWaiting();
		}
	}

	/** Outcome of the last transaction-like dialog. */
	public TransactionSessionResult getSessionResult() {
		return sessionResult;
	}
	
	/**
	 * The reply body is the instruction code, the device code and a zero byte, then a payload
	 * chosen by instruction. Other instructions send only those three bytes.
	 */
	private byte[] createResultMessageLan() throws IOException 
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();

		byte[] data = instruction.getData() != null ? instruction.getData() : new byte[0];
		// An oversized Read is only logged. The whole data block is still sent, with its real
		// length in the length field.
		if (instruction.getInstruction() == DeviceInstruction.Read
				&& instruction.getMaxDataLen() > 0
				&& data.length > instruction.getMaxDataLen()) {
			Log.w(TAG, "Lan Read returned " + data.length + " bytes, exceeding requested "
					+ instruction.getMaxDataLen() + "; sending full host packet");
		}

		body.write(instruction.getInstruction().getCode());
		body.write(instruction.getDeviceCode().getCode());
		body.write(0);
		
		switch(instruction.getInstruction()) 
		{
			case Open: 
			{
				body.write(instruction.getLanConnectionStatus());
			}
			break;
			
			case Write: 
			{
				body.write(2);
				body.write(0);
				short sWritten = instruction.getLanWrittenDataSize();
				// The written size goes low byte first: 1000 (0x03E8) is sent as 0xE8 then 0x03.
				body.write(sWritten & 0xFF);
				body.write((sWritten >> 8) & 0xFF);
			}
			break;
			
			case Read: 
			{
				// Two-byte little-endian length: 300 bytes of data gives 0x2C, 0x01. Only lengths
				// up to 65535 fit in this field.
				body.write(data.length & 0xFF);
				body.write((data.length >> 8) & 0xFF);
				body.write(data);
			}
			break;
		}
		
		return body.toByteArray();
	}

	/**
	 * Same three-byte header as the Lan reply. A Read carries the ping info payload with its
	 * length, a Write carries two zero bytes, and any other instruction gets the header alone.
	 */
	private byte[] createResultMessagePingInfo() 
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();

		body.write(instruction.getInstruction().getCode());
		body.write(instruction.getDeviceCode().getCode());
		body.write(0);

		switch (instruction.getInstruction()) {
			case Read:
			{
				try {
					byte[] data = new UposPingInfo().getPingInfoData();
					body.write(data.length & 0xFF);
					body.write((data.length >> 8) & 0xFF);
					body.write(data);
				} catch (Throwable e) {
					Log.w(TAG, "Failed to build PingInfo payload, falling back to empty response", e);
					body.write(0);
					body.write(0);
				}
			}
			break;

			case Write:
			{
				body.write(0);
				body.write(0);
			}
			break;
		}

		return body.toByteArray();
	}
	
	/**
	 * Open, Close and Write are each acknowledged with two zero bytes after the header. Other
	 * instructions get only the header.
	 */
	private byte[] createResultMessagePrinter() 
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		
		body.write(instruction.getInstruction().getCode());
		body.write(instruction.getDeviceCode().getCode());
		body.write(0);
		
		switch(instruction.getInstruction()) 
		{
			case Open : 
			case Close : 
			case Write : 
			{
				body.write(0);
				body.write(0);
			}
			break;
		}
		
		return body.toByteArray();
	}
	
	/**
	 * The body is one byte, the MSB of the Continue result, so every RunScreen request is answered
	 * with Continue.
	 */
	private byte[] createMessageBodyRunScreen() throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		
		UposRunScreenResult result = UposRunScreenResult.Continue;
		body.write(result.getResultMsb());
		
		return body.toByteArray();
	}
	
	/**
	 * The reply id ORs in 0xffffffff80000000L, which sets bit 31 and every bit above it: id 5
	 * becomes 0xFFFFFFFF80000005. Device codes other than Lan, PingInfo and Printer leave the body
	 * unset.
	 */
	private UposMessage createResultMessage(UposMessage msg) throws IOException 
	{
		// Store multidata result in instruction if present
		instruction.runInstruction();
		
		// Create response
		UposMessage resultMsg = new UposMessage(UposCommand.Response, msg.getMessageId() | 0xffffffff80000000L);
		
		// Using device code
		switch(instruction.getDeviceCode()) 
		{
			case Lan: 
			{
				resultMsg.setMessageBody(createResultMessageLan());
			}	
			break;

			case PingInfo:
			{
				resultMsg.setMessageBody(createResultMessagePingInfo());
			}
			break;
			
			case Printer: 
			{
				resultMsg.setMessageBody(createResultMessagePrinter());
			}
			break;
		}
		
		return resultMsg;
	}

	/**
	 * Returns true only when a failed send should be ignored. It also returns false when the
	 * connection reports no reason, so the caller still treats the send as failed. The reason is
	 * consumed, so a second call sees it empty. The detail has the form
	 * stage:reason:device:instruction, such as transaction_send:no_ack:Printer:Write. Only real
	 * failures are marked on the session result.
	 */
	private boolean handleSendFailure(String stage, boolean seenResponseFrame) {
		String reason = terminalConnection != null ? terminalConnection.consumeLastSendFailureReason() : "";
		if (reason == null || reason.isEmpty()) {
			return false;
		}

		String detailedReason = stage + ":" + reason + ":"
				+ (instruction != null ? instruction.getDeviceCode() + ":" + instruction.getInstruction() : "request");
		if (shouldIgnoreSendFailureForCurrentStep(reason)
				|| shouldIgnoreSendFailureAfterResponse(reason, seenResponseFrame)) {
			Log.w(TAG, "Ignoring send failure for current step: " + detailedReason);
			return true;
		}

		if (sessionResult != null) {
			sessionResult.markTransportFailure(detailedReason);
		}
		Log.e(TAG, "Transport send failure: " + detailedReason);
		return false;
	}

	/**
	 * Only a no_ack during Purchase or PurchaseWithCashback is forgiven. It also needs a Response
	 * frame already seen and a session that already holds strong completion evidence.
	 */
	private boolean shouldIgnoreSendFailureAfterResponse(String reason, boolean seenResponseFrame) {
		if (!seenResponseFrame || !"no_ack".equals(reason)) {
			return false;
		}

		UposOperation operation = parameters.getOperation();
		if (operation != UposOperation.Purchase && operation != UposOperation.PurchaseWithCashback) {
			return false;
		}

		return sessionResult != null && sessionResult.hasStrongCompletionEvidence();
	}

	/**
	 * For Settlement, a no_ack is always ignored while the step is a Printer instruction. For a
	 * Lan or PingInfo step it is ignored only once the printer flow has been seen. For every other
	 * operation it is never ignored.
	 */
	private boolean shouldIgnoreSendFailureForCurrentStep(String reason) {
		if (!"no_ack".equals(reason) || instruction == null) {
			return false;
		}

		if (parameters.getOperation() != UposOperation.Settlement) {
			return false;
		}

		if (instruction.getDeviceCode() == DeviceCode.Printer) {
			return true;
		}

		return sessionResult != null
				&& sessionResult.isPrinterFlowSeen()
				&& (instruction.getDeviceCode() == DeviceCode.Lan
					|| instruction.getDeviceCode() == DeviceCode.PingInfo);
	}
	
	/**
	 * Uses the same reply-id rule as createResultMessage.
	 */
	private UposMessage createResultMessageRunScreen(UposMessage msg) throws IOException 
	{
		UposMessage res = new UposMessage(UposCommand.Response, msg.getMessageId() | 0xffffffff80000000L);
		res.setMessageBody(createMessageBodyRunScreen());
		
		return res;
	}
	
	/**
	 * A GetReady with id 0 and an explicitly empty body; the RunScreen branch queues it after the
	 * first RunScreen reply.
	 */
	private UposMessage createMessageEmptyGetReady() {
		UposMessage msg = new UposMessage(UposCommand.GetReady, 0);
		msg.setMessageBody(new byte[0]);
		return msg;
	}

	private byte [] createTransactionMessage() throws IOException 
	{
		UposMessage msg = new UposMessage(UposCommand.Transaction, messageId.getNextMesageId());
		return msg.createMessage(parameters);
	}

	/**
	 * Logs only for Purchase, PurchaseWithCashback, Suspend and Commit. The request id is printed
	 * as eight hex digits, so 0x1A2B gives 00001A2B, and a zero id gives "none".
	 */
	private void logPaymentStage(String stage, String details) {
		if (parameters == null) {
			return;
		}
		UposOperation operation = parameters.getOperation();
		if (operation != UposOperation.Purchase
				&& operation != UposOperation.PurchaseWithCashback
				&& operation != UposOperation.Suspend
				&& operation != UposOperation.Commit) {
			return;
		}
		String requestId = parameters.getRequestId() != 0
				? String.format("%08X", parameters.getRequestId())
				: "none";
		Log.i(TAG, "[payment_stage] stage=" + stage
				+ ", operation=" + operation
				+ ", requestId=" + requestId
				+ (details != null && !details.isEmpty() ? ", " + details : ""));
	}

	/**
	 * Duration is clamped at zero, so a wall clock that steps backwards never yields a negative
	 * value. LinkedHashMap keeps the fields in insertion order in the trace.
	 */
	private void traceTiming(String phase, long startedAtMs, String result, String details) {
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("phase", phase);
		fields.put("operation", parameters != null && parameters.getOperation() != null
				? parameters.getOperation().name() : "unknown");
		fields.put("durationMs", Math.max(0, System.currentTimeMillis() - startedAtMs));
		fields.put("result", result != null ? result : "");
		fields.put("details", details != null ? details : "");
		AcquiringTrace.getInstance().traceEvent("payment_timing", fields);
	}

	/**
	 * Always returns false, so callers can end with return failCommand(...). A null or empty
	 * reason is stored as "Command failed".
	 */
	private boolean failCommand(String reason) {
		lastFailureReason = reason != null && !reason.isEmpty() ? reason : "Command failed";
		logPaymentStage("command_failed", "reason=" + lastFailureReason);
		return false;
	}

	/**
	 * StatusRequest is sent on its own raw path instead of the GetReady and Transaction dialog.
	 */
	private boolean isRawTtkStatusRequest() {
		return parameters.getOperation() == UposOperation.StatusRequest;
	}

	/**
	 * One request and one reply within 5000 ms, with no GetReady, message ids or session result.
	 * When not connected or the send fails, it returns false without setting lastFailureReason. A
	 * timeout throws IOException, or the cancel marker if cancel was requested.
	 */
	private boolean runRawStatusRequest() throws Exception {
		if (!isRunning) {
			throw new Exception(CANCEL_BY_APP);
		}

		if (terminalConnection == null || !terminalConnection.isConnected()) {
			Log.e(TAG, "Terminal not connected for status request");
			return false;
		}

		TtkMessage ttkMessage = new TtkMessage();
		byte[] statusRequest = ttkMessage.createStatusRequest(parameters);
		terminalConnection.setRequest(statusRequest);
		Log.i(TAG, "Sending raw TTK status request: " + UposUtils.printHexBinary(statusRequest));
		System.out.println(UposUtils.getTimeDataHex(sendHeader, statusRequest));

		if (!terminalConnection.sendRequest()) {
			Log.e(TAG, "Failed to send status request");
			return false;
		}

		if (!terminalConnection.receiveResponse(5000)) {
			if (!isRunning) {
				throw new Exception(CANCEL_BY_APP);
			}
			throw new IOException("Status request timeout");
		}

		currentResponse = terminalConnection.getResponse();
		Log.i(TAG, "Status request response: " + UposUtils.printHexBinary(currentResponse));
		System.out.println(UposUtils.getTimeDataHex(recvHeader, currentResponse));
		// Only a reply of exactly one byte 0x16, which the code names NAK, is rejected. Any other
		// reply counts as success, including a null one, which then completes the future.
		if (currentResponse != null && currentResponse.length == 1 && (currentResponse[0] & 0xFF) == 0x16) {
			throw new IOException("Status request rejected with NAK");
		}
		return true;
	}

	/**
	 * Sends GetReady under the current message id and waits with the connection's default receive
	 * timeout. It succeeds only when the reply parses as a Response command.
	 */
	private boolean runGetReadyCommand() throws Exception {
		long phaseStart = System.currentTimeMillis();
		logPaymentStage("getready_started", "");
		if (!isRunning) {
			throw new Exception(CANCEL_BY_APP);
		}

		UposMessage request = new UposMessage(UposCommand.GetReady, messageId.getMessageId());
		UposMessage response = new UposMessage(UposCommand.Response, 0);
		
		terminalConnection.setRequest(request.createMessage(parameters));
		byte[] sendingData = terminalConnection.getRequest();
		
		// Debug: log what we're sending
		Log.i(TAG, "GetReady raw data: " + UposUtils.printHexBinary(sendingData));
		Log.i(TAG, "GetReady command ID: 0x" + Integer.toHexString(sendingData[0] & 0xFF));
		// The log reads the body length from bytes 1 and 2, low byte first: 0x05, 0x00 gives 5.
		// The request must therefore be at least three bytes long.
		Log.i(TAG, "GetReady body length: " + ((sendingData[2] & 0xFF) << 8 | (sendingData[1] & 0xFF)));
		
		System.out.println(UposUtils.getTimeDataHex(sendHeader, terminalConnection.getRequest()));
		AcquiringTrace.getInstance().traceProtocolMessage("tx", "GetReady", null, null, sendingData);

		if (!terminalConnection.sendRequest()) {
			String reason = terminalConnection != null ? terminalConnection.consumeLastSendFailureReason() : "";
			String failureReason = "getready_send_failed" + (reason != null && !reason.isEmpty() ? ":" + reason : "");
			Log.e(TAG, "Failed to send GetReady request: " + failureReason);
			traceTiming("getready", phaseStart, "send_failed", failureReason);
			return failCommand(failureReason);
		}

		if (!terminalConnection.receiveResponse()) {
			if (!isRunning) {
				throw new Exception(CANCEL_BY_APP);
			}
			Log.e(TAG, "Failed to receive GetReady response");
			traceTiming("getready", phaseStart, "receive_failed", "timeout_or_transport_error");
			return failCommand("getready_receive_failed");
		}

		response.parseMessage(terminalConnection.getResponse());
		System.out.println(UposUtils.getTimeDataHex(recvHeader, terminalConnection.getResponse()));
		System.out.println(UposUtils.getData("\t" + recvHeader, 
			response.getMessageBody() != null ? response.getMessageBody() : new byte[0]));
		AcquiringTrace.getInstance().traceProtocolMessage("rx",
			response.getCommand() != null ? response.getCommand().name() : "Unknown",
			null, null, terminalConnection.getResponse());
		
		Log.i(TAG, "GetReady response received, command: " + response.getCommand().name());
		traceTiming("getready", phaseStart, "received",
				"command=" + response.getCommand().name());
		// Any other command fails with getready_unexpected_command followed by the command name.
		return response.getCommand() == UposCommand.Response
			? true
			: failCommand("getready_unexpected_command:" + response.getCommand().name());
	}

	/**
	 * Null input, or fewer than two bytes, is never treated as TLV.
	 */
	private boolean isResponseWithTags(byte[] response) {
		if (response == null || response.length < 2) {
			return false;
		}
		int b0 = response[0] & 0xFF;
		int b1 = response[1] & 0xFF;
		// TLV format: starts with 0xFF and the second byte is 0xFE or 0xFF
		return b0 == 0xFF && ((b1 & 0xFE) == 0xFE);
	}

	private boolean isAbortOperation() {
		return parameters.getOperation() == UposOperation.AbortWindows
			|| parameters.getOperation() == UposOperation.AbortKassatka;
	}

	/**
	 * Matches only a frame of exactly 7 raw bytes that parsed as Unknown with an empty, non-null
	 * body.
	 */
	private boolean isIgnorableUnknownFrame(UposMessage message, byte[] response) {
		return message != null
				&& message.getCommand() == UposCommand.Unknown
				&& response != null
				&& response.length == 7
				&& message.getMessageBody() != null
				&& message.getMessageBody().length == 0;
	}

	/**
	 * A frame counts as a duplicate only when its command, id and body bytes all equal the last
	 * recorded ones. While lastCommand is null, nothing counts as a duplicate.
	 */
	private boolean isDuplicateInboundMessage(UposMessage message,
			UposCommand lastCommand, long lastMessageId, byte[] lastMessageBody) {
		if (message == null || message.getCommand() == null || lastCommand == null) {
			return false;
		}
		if (message.getCommand() != lastCommand) {
			return false;
		}
		if (message.getMessageId() != lastMessageId) {
			return false;
		}
		return Arrays.equals(message.getMessageBody(), lastMessageBody);
	}

	/**
	 * The instruction and device fields are null when the current frame set none.
	 */
	private void traceDuplicateInboundMessage(UposMessage message, DeviceInstructionProcess currentInstruction,
			byte[] rawMessage) {
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("command", message != null && message.getCommand() != null ? message.getCommand().name() : "unknown");
		fields.put("messageId", message != null ? message.getMessageId() : 0L);
		fields.put("length", rawMessage != null ? rawMessage.length : 0);
		fields.put("hex", rawMessage != null ? UposUtils.printHexBinary(rawMessage) : "");
		fields.put("instruction", currentInstruction != null && currentInstruction.getInstruction() != null
				? currentInstruction.getInstruction().name() : null);
		fields.put("device", currentInstruction != null && currentInstruction.getDeviceCode() != null
				? currentInstruction.getDeviceCode().name() : null);
		AcquiringTrace.getInstance().traceEvent("duplicate_upos_message_ignored", fields);
	}

	/**
	 * Reads and discards frames left on the link before a new dialog. The drain stops after 80
	 * frames, after enough consecutive empty passes, or after DRAIN_MAX_TOTAL_MS. With data
	 * already pending it needs 3 empty 180 ms passes in a row, otherwise just one; each received
	 * frame resets that count. Any exception ends the drain with a warning, and the command still
	 * goes ahead.
	 */
	private void drainResidualFramesBeforeCommand() {
		if (terminalConnection == null) {
			return;
		}

		long startedAt = System.currentTimeMillis();
		int frames = 0;
		int quietPasses = 0;
		int requiredIdlePasses = terminalConnection.hasPendingIncomingData()
				? DRAIN_IDLE_PASSES_AFTER_DATA
				: 1;
		// The time limit is checked only between passes, so the last pass can end after the limit
		// has passed.
		while (frames < 80
				&& quietPasses < requiredIdlePasses
				&& System.currentTimeMillis() - startedAt < DRAIN_MAX_TOTAL_MS) {
			try {
				if (!terminalConnection.receiveResponse(DRAIN_PASS_TIMEOUT_MS)) {
					quietPasses++;
					continue;
				}

				frames++;
				byte[] residualResponse = terminalConnection.getResponse();
				UposMessage residual = new UposMessage(UposCommand.Response, 0);
				if (!residual.parseMessage(residualResponse)) {
					Log.w(TAG, "Dropping unparsable residual frame before command: "
							+ UposUtils.printHexBinary(residualResponse));
					quietPasses = 0;
					continue;
				}

				if (isIgnorableUnknownFrame(residual, residualResponse)) {
					Log.w(TAG, "Dropping residual empty frame before command: "
							+ UposUtils.printHexBinary(residualResponse));
				} else {
					Log.w(TAG, "Dropping residual frame before command: "
							+ residual.getCommand() + " " + UposUtils.printHexBinary(residualResponse));
				}
				quietPasses = 0;
			} catch (Exception e) {
				Log.w(TAG, "Failed to drain residual frame", e);
				return;
			}
		}

		if (frames > 0) {
			Log.i(TAG, "Residual pre-drain finished: drainedFrames=" + frames
					+ ", idlePasses=" + quietPasses
					+ ", elapsedMs=" + (System.currentTimeMillis() - startedAt));
		}
	}

	/**
	 * Console output only. A TLV body is parsed after its 2-byte header. Otherwise, with at least
	 * 6 bytes, bytes 0–3 are printed as a little-endian request id and bytes 4–5 as the error
	 * code: 01 02 03 04 05 06 prints RequestId 0x04030201 and Error 0x0605.
	 */
	private void logResponseTags(byte[] messageData) throws Exception {
		if (messageData == null || messageData.length == 0) {
			System.out.println("Empty response, no tags to log");
			return;
		}

		if (isResponseWithTags(messageData)) {
			System.out.println("Response format is TLV");
			// Skip 2-byte header, parse TLV from the rest
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(messageData, 2, messageData.length - 2);
			try {
				Iterator<TLV> tags = TLV.parseBinaryBuffer(out.toByteArray()).iterator();

				while (tags.hasNext()) {
					TLV tag = tags.next();
					System.out.println(UposUtils.getDataHex(tlvHeader, tag.getFullTLV()));
					System.out.println(String.format("\t\ttag: %X %s", tag.getTag().getTag(), tag.getTag().getName()));
					System.out.println(String.format("\t\tlen: %02X", tag.getLength()));
					System.out.println(UposUtils.getDataHex(valHeader, tag.getValue()));
				}
			} catch (Exception e) {
				Log.w(TAG, "Skipping strict TLV response logging", e);
				System.out.println("TLV debug logging skipped: " + e.getMessage());
				System.out.println(UposUtils.getDataHex(tlvHeader, out.toByteArray()));
			}
		} else {
			// Try to handle simple response format if data is available
			if (messageData.length >= 6) {
				System.out.println(String.format("RequestId: 0x%02X%02X%02X%02X", messageData[3], messageData[2], messageData[1], messageData[0]));
				System.out.println(String.format("Error: 0x%02X%02X", messageData[5], messageData[4]));
			} else {
				System.out.println("Response too short: " + (messageData != null ? messageData.length : 0));
			}
		}
	}

	/**
	 * Reads instruction without a null check, so it relies on runCommand having created it.
	 * Instruction and device are printed for every sent frame and for received frames other than
	 * Response.
	 */
	private void logMessage(String header, byte[] message, String type) 
	{
		System.out.println(UposUtils.getTimeDataHex(header, message));
		System.out.print("\t" + header + ": command " + type);
		if (!"Response".equals(type) || sendHeader.equals(header)) {
			if (instruction.getInstruction() != null)
				System.out.print(", instruction "+ instruction.getInstruction().name());
			if (instruction.getDeviceCode() != null)
				System.out.print(", device "+ instruction.getDeviceCode().name());
		}
		System.out.println();
		
		if ("Response".equals(type)) {
			System.out.println();
		}

		AcquiringTrace.getInstance().traceProtocolMessage(sendHeader.equals(header) ? "tx" : "rx",
				type, instruction.getInstruction() != null ? instruction.getInstruction().name() : null,
				instruction.getDeviceCode() != null ? instruction.getDeviceCode().name() : null, message);
	}

	/**
	 * Each pass sends the pending request, waits for one frame, parses it and dispatches on its
	 * command. Until the first Response it waits with the operation timeout; after that it uses
	 * short tail waits, and a silent tail wait can end the dialog. It returns true when the dialog
	 * ends with a stored Response. It returns false on a send or first-receive failure, and throws
	 * on cancellation or too many unknown frames.
	 */
	private boolean runTransactionCommand() throws Exception {
		long transactionCommandStart = System.currentTimeMillis();
		// The last Response frame; it becomes currentResponse when the dialog finishes.
		byte[] lastReceivedResponse = null;
		int unknownCount = 0;
		int timeoutCount = 0;
		UposMessage message = null;
		UposMessage messageToSend = null;
		// True when the request set on the connection still has to be sent; the first pass sends
		// the Transaction or Abort message.
		boolean sendPending = true;
		// Long.MIN_VALUE together with a null last command ensures the first frame is never seen
		// as a duplicate.
		long lastInboundMessageId = Long.MIN_VALUE;
		UposCommand lastInboundCommand = null;
		byte[] lastInboundMessageBody = null;
		// Exact bytes of the last MasterCall or RunScreen reply, resent when the terminal repeats
		// that frame; a Response clears it.
		byte[] lastOutgoingMessage = null;
		boolean syntheticEmptyGetReady = false;
		// Once true, receives use the tail wait, and a receive timeout no longer fails the
		// command.
		boolean receivedPrimaryResponseFrame = false;
		
		// One message object is reused for every frame; after the loop, the body of the last
		// parsed frame is logged.
		message = new UposMessage(UposCommand.Response, 0);
		sessionResult = new TransactionSessionResult(parameters.getOperation());
		
		// Create initial command message
		if (isAbortOperation()) {
			// Create Abort command specifically
			Log.i(TAG, "Creating Abort command");
			messageToSend = new UposMessage(UposCommand.Abort, messageId.getNextMesageId());
		} else {
			// Create regular Transaction command
			messageToSend = new UposMessage(UposCommand.Transaction, messageId.getNextMesageId());
		}
		terminalConnection.setRequest(messageToSend.createMessage(parameters));
		logPaymentStage("command_prepared",
				"command=" + messageToSend.getCommand());
		traceTiming("transaction_command_prepare", transactionCommandStart, "prepared",
				"command=" + messageToSend.getCommand());
		
		while (isRunning) {
			if (sendPending) {
				long sendStart = System.currentTimeMillis();
				logMessage(sendHeader, terminalConnection.getRequest(), messageToSend.getCommand().name());
				
				// Whether the failure is ignored or the send succeeds, sendPending is cleared and
				// the request is not sent again.
				if (!terminalConnection.sendRequest()) {
					if (handleSendFailure("transaction_send", receivedPrimaryResponseFrame)) {
						traceTiming("transaction_send", sendStart, "ignored_failure",
								"seenResponseFrame=" + receivedPrimaryResponseFrame);
						sendPending = false;
					} else {
						Log.e(TAG, "Failed to send transaction request");
						traceTiming("transaction_send", sendStart, "failed",
								"seenResponseFrame=" + receivedPrimaryResponseFrame);
						return failCommand("transaction_send_failed");
					}
				} else {
					traceTiming("transaction_send", sendStart, "sent",
							"command=" + messageToSend.getCommand());
					sendPending = false;
				}
			}

			// The no-argument receive is used before the first Response, so -1 is never passed.
			// Purchase without strong evidence waits 5000 ms at timeoutCount 0, then 4000 ms.
			int curTimeout = receivedPrimaryResponseFrame ? getPostResponseWaitMs(timeoutCount) : -1;
			long receiveStart = System.currentTimeMillis();
			boolean received = receivedPrimaryResponseFrame
					? terminalConnection.receiveResponse(curTimeout)
					: terminalConnection.receiveResponse();
					
			if (received) {
				traceTiming(receivedPrimaryResponseFrame ? "post_response_wait" : "transaction_receive",
						receiveStart, "received",
						receivedPrimaryResponseFrame ? "timeoutMs=" + curTimeout : "timeoutMs=operationTimeout");
				byte[] response = terminalConnection.getResponse();
				Log.i(TAG, "!!! Transaction response received, length: " + response.length);
				Log.i(TAG, "!!! First bytes: " + UposUtils.printHexBinary(Arrays.copyOf(response, Math.min(2, response.length))));
				logPaymentStage("payment_response_received", "length=" + response.length);
				AcquiringTrace.getInstance().traceEvent("response_received", new HashMap<String, Object>() {{
					put("operation", parameters.getOperation() != null ? parameters.getOperation().name() : "unknown");
					put("length", response.length);
				}});
				
				// Cleared so device, instruction and data from the previous frame cannot carry
				// over into the handling of this one.
				instruction.setInstruction(null);
				instruction.setDeviceCode(null);
				instruction.setData(null);
				// A frame too short or of the wrong length for a message, such as a single NAK
				// byte, is skipped rather than read with the last message's command and body.
				if (!message.parseMessage(response)) {
					Log.w(TAG, "Ignoring frame that is not a message: " + UposUtils.printHexBinary(response));
					continue;
				}
				message.parseMessageBody(instruction);
				
				logMessage(recvHeader, response, message.getCommand().name());
				UposCommand command = message.getCommand();

				if (isIgnorableUnknownFrame(message, response)) {
					unknownCount++;
					sessionResult.recordUnknownFrame(response);
					Log.w(TAG, "Ignoring empty unknown frame #" + unknownCount + ": "
						+ UposUtils.printHexBinary(response));
					// The count resets on any other handled frame, so ten ignorable frames in a
					// row end the command with an exception.
					if (unknownCount >= 10) {
						throw new Exception("TOO_MANY_UNKNOWN_FRAMES");
					}
					traceTiming("unknown_frame_ignored", receiveStart, "ignored",
							"count=" + unknownCount);
					// Resetting timeoutCount makes the next tail wait start again from its first
					// length.
					timeoutCount = 0;
					continue;
				}

				if (isDuplicateInboundMessage(message, lastInboundCommand, lastInboundMessageId, lastInboundMessageBody)) {
					traceDuplicateInboundMessage(message, instruction, response);
					Log.w(TAG, "Ignoring duplicate inbound UPOS message: command=" + command
						+ ", messageId=" + message.getMessageId());
					// A repeated MasterCall or RunScreen gets the stored reply bytes resent as
					// they were, not a new reply with a fresh id.
					if ((command == UposCommand.MasterCall || command == UposCommand.RunScreen)
						&& lastOutgoingMessage != null) {
						terminalConnection.setRequest(lastOutgoingMessage);
						sendPending = true;
					}
					timeoutCount = 0;
					unknownCount = 0;
					continue;
				}

				// The command is recorded later, and only when the dialog continues.
				lastInboundMessageId = message.getMessageId();
				lastInboundMessageBody = message.getMessageBody() != null
					? Arrays.copyOf(message.getMessageBody(), message.getMessageBody().length)
					: null;
				
				switch(command) 
				{
					case MasterCall: 
					{
						sessionResult.recordMasterCall(instruction.getDeviceCode(), instruction.getInstruction());
						logPaymentStage("mastercall_received",
								"device=" + instruction.getDeviceCode()
								+ ", instruction=" + instruction.getInstruction());
						// WaitTimer: keep waiting for the next frame without sending any reply
						if (instruction.getDeviceCode() == DeviceCode.WaitTimer) {
							sendPending = false;
							break;
						}
						messageToSend = createResultMessage(message);
						// The reply is serialized with a fresh Parameters holding only the
						// operation, so none of the caller's other request fields reach
						// createMessage.
						Parameters emptyParams = new Parameters();
						emptyParams.setOperation(parameters.getOperation());
						terminalConnection.setRequest(messageToSend.createMessage(emptyParams));
						lastOutgoingMessage = Arrays.copyOf(terminalConnection.getRequest(), terminalConnection.getRequest().length);
						sendPending = true;
					}
					break;
					
					case Response: 
					{
						// Cancel detection reads the body, or the whole raw frame when the body is
						// null. For an abort operation, such a Response confirms the abort and
						// completes the dialog; for any other operation it throws
						// CANCEL_ON_TERMINAL.
						if (TerminalCancelDetector.isCanceledOnTerminal(
								message.getMessageBody() != null ? message.getMessageBody() : response)) {
							if (isAbortOperation()) {
								Log.i(TAG, "Abort confirmed by terminal");
								sessionResult.recordResponse(response);
								sessionResult.markCompleted("abort_response");
							} else {
								sessionResult.markCanceledOnTerminal();
								throw new Exception(CANCEL_ON_TERMINAL);
							}
						} else {
							sessionResult.recordResponse(response);
							// Only a Response that is not a cancel switches the loop into
							// tail-wait mode.
							receivedPrimaryResponseFrame = true;
						}
						// Stored in both branches, so a confirmed abort also completes the future
						// with its frame.
						lastReceivedResponse = response;
						lastOutgoingMessage = null;
					}
					break;
					
					case RunScreen:
					{
						sessionResult.recordRunScreen();
						messageToSend = createResultMessageRunScreen(message);
						terminalConnection.setRequest(messageToSend.createMessage(parameters));
						lastOutgoingMessage = Arrays.copyOf(terminalConnection.getRequest(), terminalConnection.getRequest().length);
						// Only the first RunScreen in a dialog gets its reply sent immediately,
						// followed by an empty GetReady queued for the next pass.
						// syntheticEmptyGetReady keeps that from happening twice. Any other
						// RunScreen reply is queued for the next pass, as a MasterCall reply is.
						if (shouldInjectEmptyGetReadyAfterRunScreen() && !syntheticEmptyGetReady) {
							System.out.println(UposUtils.getTimeDataHex(sendHeader, terminalConnection.getRequest()));
							// If the send fails and the failure is not forgiven, it returns false
							// without setting a reason. lastFailureReason was reset by
							// runTransaction, so execute reports "Command failed".
							if (!terminalConnection.sendRequest()
									&& !handleSendFailure("runscreen_send", receivedPrimaryResponseFrame)) {
								Log.e(TAG, "Failed to send RunScreen response");
								return false;
							}
							// The worker thread blocks for ten seconds before queueing the empty
							// GetReady; isRunning is not read during the pause.
							TimeUnit.MILLISECONDS.sleep(10000);
							messageToSend = createMessageEmptyGetReady();
							terminalConnection.setRequest(messageToSend.createMessage(parameters));
							sendPending = true;
							syntheticEmptyGetReady = true;
						} else {
							sendPending = true;
						}
					}
					break;

					default:
					break;
				}

				// While the session is not complete, counters reset and the command is remembered
				// for duplicate checks. Once complete, control falls through to the finishing
				// block below.
				if (!sessionResult.isDialogCompleted()) {
					timeoutCount = 0;
					unknownCount = 0;
					lastInboundCommand = command;
					continue;
				}
			} else {
				// Cancellation is checked first, so a cancelled wait always throws CANCEL_BY_APP
				// rather than reporting a receive failure.
				if (!isRunning) {
					throw new Exception(CANCEL_BY_APP);
				}
				if (!receivedPrimaryResponseFrame) {
					traceTiming("transaction_receive", receiveStart, "timeout",
							"timeoutMs=operationTimeout");
					Log.e(TAG, "Failed to receive transaction response");
					return failCommand("transaction_receive_failed");
				}

				// A timed-out follow-up still reaches the finishing block and returns true,
				// because a Response was stored. Purchase without evidence and not yet settled
				// waits 5000, 4000 and 4000 ms, then is marked timed out after the third timeout.
				timeoutCount++;
				if (shouldFinalizeAfterResponseTimeout(timeoutCount)) {
					sessionResult.markCompleted(buildPostResponseCompletionReason());
					traceTiming("post_response_wait", receiveStart, "finalized",
							"timeoutMs=" + curTimeout
								+ ", timeoutCount=" + timeoutCount
								+ ", completionReason=" + sessionResult.getCompletionReason());
				} else if (shouldStopWaitingForFollowUp(timeoutCount)) {
					sessionResult.markTimedOut("awaiting_followup_after_response");
					traceTiming("post_response_wait", receiveStart, "stopped",
							"timeoutMs=" + curTimeout
								+ ", timeoutCount=" + timeoutCount
								+ ", completionReason=" + sessionResult.getCompletionReason());
				} else {
					traceTiming("post_response_wait", receiveStart, "retry",
							"timeoutMs=" + curTimeout + ", timeoutCount=" + timeoutCount);
					Log.i(TAG, "Still waiting for follow-up frames after response, timeout #" + timeoutCount);
					continue;
				}
			}
		
			// Receipt text from the printer emulation, when there is any, is attached to the
			// session result.
			String reprint = PrinterEmulation.getReceiptText();
			if (reprint != null && !reprint.isEmpty()) {
				sessionResult.recordReceiptText(reprint);
			}
			currentResponse = lastReceivedResponse;
			traceTiming("transaction_command",
					transactionCommandStart,
					lastReceivedResponse != null ? "completed" : "no_response",
					sessionResult != null ? sessionResult.getCompletionReason() : "");
			AcquiringTrace.getInstance().traceEvent("dialog_finished", new HashMap<String, Object>() {{
				put("operation", parameters.getOperation() != null ? parameters.getOperation().name() : "unknown");
				put("completionReason", sessionResult != null ? sessionResult.getCompletionReason() : "");
				put("responseCount", sessionResult != null ? sessionResult.getResponseCount() : 0);
				put("masterCallCount", sessionResult != null ? sessionResult.getMasterCallCount() : 0);
				put("printerFlowSeen", sessionResult != null && sessionResult.isPrinterFlowSeen());
			}});
			
			// Log response tags
			logResponseTags(message.getMessageBody());
			
			return currentResponse != null;
		}
		// Reached only when isRunning is false at the loop head.
		throw new Exception(CANCEL_BY_APP);
	}

	/**
	 * Collects the current session state and passes it to the static wait-length function.
	 */
	private int getPostResponseWaitMs(int timeoutCount) {
		return postResponseTailWaitMs(
			isSettledPostResponse(),
			isPurchaseOperation(),
			hasStrongCompletionEvidence(),
			timeoutCount);
	}

	private boolean isPurchaseOperation() {
		if (parameters == null) {
			return false;
		}
		UposOperation operation = parameters.getOperation();
		return operation == UposOperation.Purchase || operation == UposOperation.PurchaseWithCashback;
	}

	private boolean isPostProcessingStep() {
		if (parameters == null) {
			return false;
		}
		UposOperation operation = parameters.getOperation();
		return operation == UposOperation.Suspend || operation == UposOperation.Commit;
	}

	/**
	 * Suspend and Commit always count as settled. Purchase operations count once the financial
	 * outcome hint is no longer UNKNOWN, and all other operations never do.
	 */
	private boolean isSettledPostResponse() {
		if (isPostProcessingStep()) {
			return true;
		}
		if (!isPurchaseOperation()) {
			return false;
		}
		return sessionResult != null
				&& sessionResult.getFinancialOutcomeHint() != TransactionSessionResult.FinancialOutcomeHint.UNKNOWN;
	}

	private boolean hasStrongCompletionEvidence() {
		return sessionResult != null && sessionResult.hasStrongCompletionEvidence();
	}

	/**
	 * Non-purchase and settled operations finalize on the first tail timeout. An unsettled
	 * purchase finalizes only with strong completion evidence; timeoutCount does not change the
	 * result.
	 */
	private boolean shouldFinalizeAfterResponseTimeout(int timeoutCount) {
		return shouldFinalizeAfterResponseTimeout(
			isSettledPostResponse(),
			isPurchaseOperation(),
			hasStrongCompletionEvidence());
	}

	/**
	 * Non-purchase operations stop at once. Purchases stop from the third consecutive tail timeout
	 * on.
	 */
	private boolean shouldStopWaitingForFollowUp(int timeoutCount) {
		UposOperation operation = parameters.getOperation();
		if (operation != UposOperation.Purchase && operation != UposOperation.PurchaseWithCashback) {
			return true;
		}
		return timeoutCount >= 3;
	}

	/**
	 * Checked in priority order. A session with printer flow seen and two responses gives
	 * idle_after_printer_flow, not idle_after_multi_response.
	 */
	private String buildPostResponseCompletionReason() {
		if (sessionResult == null) {
			return "idle_after_response";
		}
		if (sessionResult.isPrinterFlowSeen()) {
			return "idle_after_printer_flow";
		}
		if (sessionResult.getFinancialOutcomeHint() != TransactionSessionResult.FinancialOutcomeHint.UNKNOWN) {
			return "idle_after_financial_marker";
		}
		if (sessionResult.getResponseCount() > 1) {
			return "idle_after_multi_response";
		}
		return "idle_after_response";
	}
	
	/**
	 * Resets the failure reason and seeds a new MessageId from the clock. Abort operations skip
	 * both the drain and GetReady and go straight to the Abort message. Each exit writes a timing
	 * trace carrying its outcome.
	 */
	private boolean runTransaction() throws Exception {
		long transactionStart = System.currentTimeMillis();
		lastFailureReason = "";
		messageId = new MessageId(System.currentTimeMillis());
		
		if (terminalConnection == null) {
			Log.e(TAG, "Terminal connection is null");
			traceTiming("transaction", transactionStart, "failed", "terminal_connection_null");
			return failCommand("terminal_connection_null");
		}
		
		if (!terminalConnection.isConnected()) {
			Log.e(TAG, "Terminal not connected");
			traceTiming("transaction", transactionStart, "failed", "terminal_not_connected");
			return failCommand("terminal_not_connected");
		}
		
		Log.i(TAG, "Starting transaction with existing connection");

		if (!isAbortOperation()) {
			long drainStart = System.currentTimeMillis();
			drainResidualFramesBeforeCommand();
			traceTiming("pre_command_drain", drainStart, "completed", "");
		}
		
		// Skip GetReady for Abort operations
		if (!isAbortOperation()) {
			// Run GetReady command
			if (!runGetReadyCommand()) {
				Log.e(TAG, "GetReady command failed");
				traceTiming("transaction", transactionStart, "failed", lastFailureReason);
				return false;
			}
		} else {
			Log.i(TAG, "Abort operation: sending Abort without GetReady");
		}
		
		// Run transaction command (Transaction or Abort handled internally)
		if (!runTransactionCommand()) {
			Log.e(TAG, "Transaction command failed");
			traceTiming("transaction", transactionStart, "failed", lastFailureReason);
			return false;
		}
		traceTiming("transaction", transactionStart, "completed", "");
		
		return true;
	}
	
	/**
	 * Creates a fresh instruction object for each run. All listed operations share one path, from
	 * which StatusRequest is split off to the raw exchange.
	 */
	private boolean runCommand() throws Exception 
	{
		// Reset data for instructions
		instruction = new DeviceInstructionProcess();

		// Log parameters
		parameters.logParameters();
		
		switch(parameters.getOperation()) 
		{
			case Purchase:
			case Cash:
			case Refund:
			case CancelPurchase:
			case StatusRequest:
			case Settlement:
			case Suspend:
			case Commit:
			case Reversal:
			case PurchaseWithCashback:
			case AbortWindows:
			case AbortKassatka:
			{
				if (isRawTtkStatusRequest()) {
					return runRawStatusRequest();
				}
				return runTransaction();
			}
			default:
			{
				// lastFailureReason is not reset on this path, so execute reports whatever it last
				// held, or "Command failed".
				return false;
			}
		}
	}

	/**
	 * Settled gives 300 ms. A purchase without strong evidence gives 5000 ms on the first timeout
	 * and 4000 ms afterwards. Every other case gives 2000 ms.
	 */
	static int postResponseTailWaitMs(boolean settledPostResponse, boolean purchaseOperation,
			boolean strongCompletionEvidence, int timeoutCount) {
		if (settledPostResponse) {
			return POST_RESPONSE_TAIL_WAIT_SETTLED_MS;
		}
		if (purchaseOperation && !strongCompletionEvidence) {
			return timeoutCount == 0
				? POST_RESPONSE_TAIL_WAIT_FIRST_MS
				: POST_RESPONSE_TAIL_WAIT_FOLLOWUP_MS;
		}
		return POST_RESPONSE_TAIL_WAIT_MS;
	}

	/**
	 * Returns false only for an unsettled purchase that lacks strong completion evidence.
	 */
	static boolean shouldFinalizeAfterResponseTimeout(boolean settledPostResponse, boolean purchaseOperation,
			boolean strongCompletionEvidence) {
		if (settledPostResponse) {
			return true;
		}
		if (purchaseOperation) {
			return strongCompletionEvidence;
		}
		return true;
	}
	
	/**
	 * Always true, so only syntheticEmptyGetReady decides whether the empty GetReady is injected.
	 */
	private boolean shouldInjectEmptyGetReadyAfterRunScreen() {
		return true;
	}

	/**
	 * Drain tuning: 180 ms per receive pass, 3 empty passes when data was pending, and at most
	 * 6000 ms overall.
	 */
	private static final int DRAIN_PASS_TIMEOUT_MS = 180;
	private static final int DRAIN_IDLE_PASSES_AFTER_DATA = 3;
	private static final int DRAIN_MAX_TOTAL_MS = 6000;
	/**
	 * Tail-wait lengths chosen by postResponseTailWaitMs after the first Response has arrived.
	 */
	private static final int POST_RESPONSE_TAIL_WAIT_MS = 2000;
	private static final int POST_RESPONSE_TAIL_WAIT_FIRST_MS = 5000;
	private static final int POST_RESPONSE_TAIL_WAIT_FOLLOWUP_MS = 4000;
	private static final int POST_RESPONSE_TAIL_WAIT_SETTLED_MS = 300;
}
