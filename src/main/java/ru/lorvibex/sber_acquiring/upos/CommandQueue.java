/*
 * Runs payment commands one at a time on a single processor thread. addCommand puts a command at
 * the tail of a deque, or at the head when it is urgent. processCommands polls it, hands it to
 * executeCommand and then blocks on the command's future, so the next command starts only after
 * the current one settles. A simple command runs one UposCommandProcess, while a composite runs
 * its steps in turn through executeComposite, which uses the Purchase step's session result to
 * decide whether to go on or finish early. activeProcess and currentCommand are shared with
 * interruptCurrent, which cancels the running exchange from another thread. The private helpers at
 * the end parse raw response bytes through frame and message-id extraction, tag lookup, UTF-8 or
 * CP866 decoding and approval heuristics.
 */
package ru.lorvibex.sber_acquiring.upos;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Очередь команд для обработки платежных операций.
 * Один экземпляр на весь SDK — гарантирует линейное выполнение команд.
 *
 * <p>"Срочные" команды попадают в голову очереди, но <em>не прерывают
 * активную команду</em>. Команда, уже находящаяся в {@link #executeCommand}
 * (включая {@link #executeComposite} для покупок), всегда завершается до того,
 * как начнется следующая.</p>
 *
 * <p>{@link #interruptCurrent()} остаётся публичным и не вызывается
 * автоматически из {@link #addCommand}.</p>
 */
public class CommandQueue {
    private static final String TAG = "CommandQueue";

    /**
     * Callers of addCommand insert at either end and the processor thread polls from the head; the
     * blocking deque lets both sides use it without taking the class lock.
     */
    private final BlockingDeque<Command> queue = new LinkedBlockingDeque<>();
    /**
     * Keyed by the 31-bit message id read from a response. handleResponse removes the entry before
     * completing it, so a second response with the same id finds nothing.
     */
    private final ConcurrentHashMap<Long, CompletableFuture<byte[]>> pendingFutures =
            new ConcurrentHashMap<>();

    /**
     * processCommands reads this on every pass to see whether start() has installed a newer
     * thread; it is volatile so the replaced thread sees the change.
     */
    private volatile Thread processorThread;
    /**
     * Set true by the constructor and by start(), and false by stop(); the processing loop and
     * addCommand both read it.
     */
    private boolean running;
    /**
     * The UposCommandProcess whose exchange is in flight, or null between steps. It is set before
     * execute() and cleared in the completion callback, so interruptCurrent can cancel it from
     * another thread.
     */
    private volatile UposCommandProcess activeProcess;

    private TerminalConnection terminalConnection;
    private TerminalReader terminalReader;  // Dedicated data receiver
    /**
     * Reseeded with the current time in milliseconds each time a connection is set.
     */
    private MessageId messageId;

    // Текущая активная команда (может быть Composite)
    private volatile Command currentCommand;
    private static CommandQueue instance;

    /**
     * Synchronized on the class, so concurrent first calls create only one instance; the
     * constructor is private, so this is the only way to obtain one.
     */
    public static synchronized CommandQueue getInstance() {
        if (instance == null) {
            instance = new CommandQueue();
        }
        return instance;
    }

    private CommandQueue() {
        // running starts as true but no thread exists yet, so the first addCommand sees
        // processorThread as null and calls start().
        running = true;
        setupEventListeners();
    }

    /**
     * Обработчик ответа от терминала.
     * Кадр: STX (0x02), служебный байт, Base64data, ETX (0x03)
     */
    private void handleResponse(byte[] response) {
        // A null response is dropped without logging.
        if (response == null) return;

        android.util.Log.i(TAG, "!!! handleResponse called, response length: " + response.length);

        // Log raw bytes for debugging
        if (response.length >= 2) {
            android.util.Log.i(TAG, "!!! First bytes: " +
                Integer.toHexString(response[0] & 0xFF) + " " +
                Integer.toHexString(response[1] & 0xFF));
        }

        // Frames shorter than 10 bytes are dropped before any frame check; after removing STX, the
        // byte after it and ETX, that leaves at least 7 Base64 characters.
        if (response.length < 10) return;

        try {
            // Проверяем что это валидный frame STX + data + ETX
            if (response[0] != AsciiCharacters.stx.getValue() ||
                response[response.length - 1] != AsciiCharacters.etx.getValue()) {
                android.util.Log.i(TAG, "!!! Not a valid STX/ETX frame");
                return;
            }

            android.util.Log.i(TAG, "!!! Valid STX/ETX frame");

            // Извлекаем payload: всё, начиная с третьего байта, кроме последнего ETX
            byte[] payload = new byte[response.length - 3];
            // Copying from index 2 for length minus 3 drops STX, the byte after it and the
            // trailing ETX; for example, a 12-byte frame gives payload bytes 2 to 10, nine bytes.
            System.arraycopy(response, 2, payload, 0, payload.length);

            // Payload это Base64 строка - декодируем
            String base64String = new String(payload);
            android.util.Log.i(TAG, "!!! Base64: " + base64String);

            // Base64.decode throws IllegalArgumentException on malformed input; the catch below
            // logs it and the frame is discarded, so no pending future is touched.
            byte[] decoded = android.util.Base64.decode(base64String, android.util.Base64.DEFAULT);

            android.util.Log.i(TAG, "!!! Decoded length: " + decoded.length);

            // Извлекаем msgId из decoded данных: 4 байта LE начиная с offset 3, старший бит отбрасывается
            if (decoded.length >= 7) {
                // Bytes 3 to 6 of the decoded data, least significant first; for example, 01 00 00
                // 80 gives 0x80000001, and masking the top bit leaves id 1.
                long msgId = ((long)(decoded[3] & 0xFF)) | ((long)(decoded[4] & 0xFF) << 8) |
                            ((long)(decoded[5] & 0xFF) << 16) | ((long)(decoded[6] & 0xFF) << 24);
                int msgId31Bit = (int)(msgId & 0x7FFFFFFF);

                android.util.Log.i(TAG, "!!! Extracted msgId: " + msgId31Bit);

                // Future отдаётся только команде, чей messageId совпадает.
                CompletableFuture<byte[]> future = pendingFutures.remove((long) msgId31Bit);
                // The 31-bit id is widened to long to match the map's Long keys, so
                // registerPendingCommand must use the same 31-bit form or this lookup misses.
                if (future != null) {
                    android.util.Log.i(TAG, "!!! Found pending future for msgId: " + msgId31Bit);
                    // The future receives the whole raw frame with STX and ETX, not the decoded
                    // bytes.
                    future.complete(response);
                } else {
                    // A response with no waiting future, such as a late or repeated one, is only
                    // logged.
                    android.util.Log.w(TAG, "No pending future for messageId: " + msgId31Bit);
                }
            }

        } catch (Exception e) {
            // Any parsing failure is logged and swallowed, so the caller of this handler sees no
            // exception.
            android.util.Log.e(TAG, "Error handling response", e);
        }
    }
    
    /**
     * Установить соединение с терминалом.
     */
    public void setTerminalConnection(TerminalConnection terminalConnection) {
        // Each call builds a fresh TerminalReader and MessageId for the given connection; stop()
        // later stops only the reader stored here.
        this.terminalConnection = terminalConnection;
        this.messageId = new MessageId(System.currentTimeMillis());

        // Create and start TerminalReader
        this.terminalReader = new TerminalReader(terminalConnection);
        terminalReader.start();
    }

    /**
     * Запустить процессор очереди.
     */
    public synchronized void start() {
        // A live running thread is reused, and a dead, stopped or missing one is replaced by a new
        // thread. A stopped thread may still be finishing its command, so the new one waits for it
        // and two commands never reach the terminal at once.
        if (running && processorThread != null && processorThread.isAlive()) {
            android.util.Log.i(TAG, "Command processor already running");
            return;
        }
        // The old thread is captured before the field is overwritten, so the new thread can join
        // it.
        Thread previous = processorThread;
        running = true;
        processorThread = new Thread(() -> {
            try {
                if (previous != null) {
                    // join returns once the old thread has left processCommands; that loop exits
                    // when it sees that processorThread is no longer itself.
                    previous.join();
                }
            } catch (InterruptedException e) {
                // If the new thread is interrupted while waiting, for example by stop(), it exits
                // without processing anything; a later start() then joins it in turn.
                return;
            }
            processCommands();
        }, "SberCommandQueue");
        processorThread.start();
        android.util.Log.i(TAG, "Command processor started");
    }

    /**
     * Остановить процессор очереди.
     */
    public synchronized void stop() {
        // Clearing running ends the loop at its next check. Queued commands stay in the deque and
        // run after a later start().
        running = false;
        
        // Stop TerminalReader
        if (terminalReader != null) {
            terminalReader.stop();
        }
        
        if (processorThread != null) {
            // The interrupt ends a poll in progress, but a command already waiting in join runs to
            // completion first. The thread is kept, so that start() can wait for it.
            processorThread.interrupt();
        }
    }
    
    /**
     * Добавить команду в очередь.
     * Обычные команды добавляются в конец очереди, "срочные" — в её голову.
     * Если процессор не запущен, он перезапускается.
     */
    public synchronized void addCommand(Command command) {
        try {
            // The three conditions cover a processor that was never started, one that exited after
            // an interrupt, and one stopped by stop(). start() is synchronized on the same object
            // and can be entered again while this lock is held.
            if (processorThread == null || !processorThread.isAlive() || !running) {
                android.util.Log.w(TAG, "Command processor is not running, restarting before enqueue");
                start();
            }

            if (command.isUrgent()) {
                // Вставляем в голову очереди, но НЕ прерываем текущую команду.
                // Активный Purchase (включая все его под‑шаги в executeComposite)
                // всегда завершается первым; "срочная" команда ждёт своей очереди.
                // addFirst is atomic, so the processor can neither take a command twice nor
                // miss one while the head is inserted.
                queue.addFirst(command);
                android.util.Log.i(TAG, "Urgent command added to front of queue: "
                        + command.getOperation());
            } else {
                queue.add(command);
                android.util.Log.i(TAG, "Command added to queue: " + command.getOperation());
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so the caller gets no sign that the enqueue
            // failed.
            android.util.Log.e(TAG, "Error adding command to queue", e);
        }
    }
    
    /**
     * Очистить очередь.
     */
    public void clear() {
        // Removes commands not yet started and drops every registered future without completing
        // it; the command currently running is not touched by this.
        queue.clear();
        pendingFutures.clear();
        
        // Clear terminal reader queue
        if (terminalReader != null) {
            terminalReader.clearQueue();
        }
    }

    /**
     * Прервать текущую активную команду.
     * НЕ очищает очередь - только прерывает текущую операцию.
     * 
     * Также прерывает ожидание данных в TerminalConnection и убирает future
     * команды из ожидающих, чтобы не блокировать следующие операции.
     */
    public synchronized void interruptCurrent() {
        // Both fields are read once into locals because the processor thread or an exchange
        // callback can clear them at any moment.
        Command command = currentCommand;
        UposCommandProcess process = activeProcess;
        if (command == null) {
            return;
        }

        android.util.Log.i(TAG, "Interrupting current command: " + command.getOperation());

        if (process != null) {
            process.cancel();
        }

        // Прерываем ожидание данных от терминала.
        if (terminalConnection != null) {
            terminalConnection.interruptWaiting();
        }

        // Убираем future ЭТОЙ команды из pendingFutures.
        pendingFutures.values().remove(command.getFuture());
        // The CANCELED_BY_USER message is the marker that processCommands and
        // extractCanceledException recognise as a cancel rather than an error.
        command.completeExceptionally(new Exception("CANCELED_BY_USER"));

        // Compared before clearing because the processor may already have moved on to the next
        // command.
        if (currentCommand == command) {
            currentCommand = null;
        }
    }

    /**
     * Зарегистрировать pending команду.
     */
    public void registerPendingCommand(long messageId, CompletableFuture<byte[]> future) {
        // The id must be the 31-bit value that handleResponse extracts, or the response will not
        // find this future. A second registration with the same id replaces the first.
        pendingFutures.put(messageId, future);
    }
    
    /**
     * Главный цикл обработки команд.
     */
    private void processCommands() {
        // A thread that a later start() replaced leaves after its command.
        while (running && processorThread == Thread.currentThread()) {
            try {
                // The one-second timeout lets the loop recheck running and the thread identity
                // even when the queue stays empty.
                Command command = queue.poll(1, TimeUnit.SECONDS);
                if (command == null) continue;
                
                // Set before execution so interruptCurrent can find it. The join that follows has
                // no timeout, so the loop does not poll again until this command's future settles.
                currentCommand = command;
                android.util.Log.i(TAG, "Processing command: " + command.getOperation());
                
                // Выполняем команду
                executeCommand(command);
                
                // Ожидаем завершения (успеха или ошибки) без таймаута.
                command.getFuture().join();
                
                // Команда завершена успешно, снимаем из текущей
                currentCommand = null;
                
            } catch (CompletionException e) {
                // Обрабатываем отмененные команды как нормальное завершение, не как ошибку
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                // Only the immediate cause's message is compared, and it must match one of the two
                // markers exactly; any other message is logged as an error.
                if (cause instanceof Exception && 
                    ("CANCELED_BY_USER".equals(cause.getMessage()) || 
                     "CANCELED_ON_TERMINAL".equals(cause.getMessage()))) {
                    // Команда отменена - это нормальное завершение, не ошибка
                    android.util.Log.i(TAG, "Command canceled: " + cause.getMessage());
                } else {
                    // Реальная ошибка
                    android.util.Log.e(TAG, "Command completed with error", cause);
                }
                // Снимаем currentCommand и продолжаем обработку очереди
                currentCommand = null;
            } catch (InterruptedException e) {
                // Restores the interrupt flag and leaves the loop. stop() ends a poll in progress
                // this way, and a later start() may join this thread.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Any other failure is logged, and the loop continues with the next command.
                android.util.Log.e(TAG, "Error processing command", e);
                currentCommand = null;
            }
        }
    }
    
    /**
     * Выполнить команду.
     */
    private void executeCommand(Command command) {
        try {
            android.util.Log.i(TAG, "Executing command: " + command.getOperation());
            
            // An unconnected terminal fails the command at once; processCommands then sees the
            // failure through its join and moves on.
            if (terminalConnection == null || !terminalConnection.isConnected()) {
                command.completeExceptionally(new IOException("Terminal not connected"));
                return;
            }
            
            // Проверяем составная команда или нет
            if (command instanceof CompositeCommand) {
                // CompositeCommand is checked first because it is also a Command and would
                // otherwise run as a single exchange with its own parameters.
                android.util.Log.i(TAG, "Executing composite command");
                executeComposite((CompositeCommand) command);
            } else {
                // Простая команда
                UposCommandProcess process = new UposCommandProcess(command.getParameters(), terminalConnection);
                // Published before execute() so interruptCurrent can cancel it, and cleared in the
                // callback however the exchange ends.
                activeProcess = process;
                // execute() returns a future, so this method returns at once. The command is
                // completed from the callback on whichever thread finishes the exchange future.
                process.execute()
                    .whenComplete((response, ex) -> {
                        activeProcess = null;
                        if (ex != null) {
                            if (terminalConnection != null && !isCanceledError(ex)) {
                                // After a failed exchange, incoming terminal data is discarded for
                                // 2500 so that leftovers are not read as the answer to the next
                                // command. Not after a cancel: the Abort that follows needs its reply.
                                terminalConnection.discardIncomingDataFor(2500);
                            }
                            // Throwables that are not Exceptions, such as Errors, are wrapped so
                            // completeExceptionally always receives an Exception.
                            if (ex instanceof Exception) {
                                command.completeExceptionally((Exception) ex);
                            } else {
                                command.completeExceptionally(new Exception(ex));
                            }
                        } else {
                            // The session result is stored before complete, so code that continues
                            // from the future already sees it.
                            command.setSessionResult(process.getSessionResult());
                            command.complete(response);
                        }
                    });
            }
            
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error executing command", e);
            // Synchronous failures, for example from the UposCommandProcess constructor or
            // execute(), fail the command here.
            command.completeExceptionally(e);
        }
    }
    
    /**
     * Выполнить составную команду (с сохранением основного ответа).
     */
    private void executeComposite(CompositeCommand composite) {
        // Each call runs one step and recurses from its completion callback for the next, so steps
        // never overlap. When there is no next step, the method returns and leaves the composite
        // as it is.
        Command nextCommand = composite.getNextCommand();
        if (nextCommand == null) return;
        
        android.util.Log.i(TAG, "Executing composite step: " + nextCommand.getOperation());
        
        UposCommandProcess process = new UposCommandProcess(nextCommand.getParameters(), terminalConnection);
        activeProcess = process;
        process.execute()
            .whenComplete((response, ex) -> {
                activeProcess = null;
                if (ex != null) {
                    // A failed step still records whatever session result the process gathered
                    // before failing.
                    TransactionSessionResult sessionResult = process.getSessionResult();
                    nextCommand.setSessionResult(sessionResult);
                    // A failed Suspend or Commit after a purchase with strong completion evidence
                    // still completes the composite successfully with the saved purchase response,
                    // and the failure is marked on the composite instead.
                    if (shouldCompleteWithPurchaseResultAfterPostProcessingFailure(composite, nextCommand)) {
                        String recoveryMessage = buildStepErrorMessage(nextCommand, ex);
                        composite.markPostProcessingFailure(nextCommand.getOperation(), recoveryMessage);
                        logPaymentStage(nextCommand, "recovery_recommended",
                                "postProcessingError=" + recoveryMessage);
                        android.util.Log.w(TAG, "Post-purchase step failed after financial result; "
                                + "returning purchase result: " + recoveryMessage, ex);
                        if (terminalConnection != null) {
                            terminalConnection.discardIncomingDataFor(2500);
                        }
                        composite.completeComposite(composite.getMainResponse());
                        return;
                    }
                    // Cancels skip the discard so the reply to the following abort can still be
                    // read; every other failure discards leftovers.
                    if (terminalConnection != null && !isCanceledError(ex)) {
                        terminalConnection.discardIncomingDataFor(2500);
                    }
                    // A cancel is passed on as the cancel exception itself, so its CANCELED_*
                    // message stays one cause level deep, where processCommands recognises it.
                    // Other errors are wrapped with a "Step X failed: reason" message.
                    if (isCanceledError(ex)) {
                        composite.completeCompositeExceptionally(extractCanceledException(ex));
                    } else {
                        composite.completeCompositeExceptionally(
                                new Exception(buildStepErrorMessage(nextCommand, ex), ex));
                    }
                } else {
                    TransactionSessionResult sessionResult = process.getSessionResult();
                    nextCommand.setSessionResult(sessionResult);
                    // The step's result becomes the composite's when none is set yet, or when the
                    // step's operation equals the composite's own; a step with a different
                    // operation only fills an empty slot.
                    if (sessionResult != null
                            && (composite.getSessionResult() == null
                            || nextCommand.getOperation() == composite.getOperation())) {
                        composite.setSessionResult(sessionResult);
                    }
                    if (nextCommand.getOperation() == UposOperation.Purchase
                            || nextCommand.getOperation() == UposOperation.PurchaseWithCashback) {
                        // The purchase response is saved before any check, so every later
                        // completion path, including the post-processing recovery, can return it.
                        composite.setMainResponse(response);
                        // To go on, all of these must hold: a session result exists, the dialog
                        // completed, at least one response was counted, and strong completion
                        // evidence is present. Otherwise the composite finishes with the purchase
                        // response and the remaining steps are skipped.
                        if (sessionResult == null
                                || !sessionResult.isDialogCompleted()
                                || sessionResult.getResponseCount() <= 0
                                || !sessionResult.hasStrongCompletionEvidence()) {
                            String reason = sessionResult != null
                                    ? sessionResult.getCompletionReason()
                                    : "no_session_result";
                            logPaymentStage(nextCommand, "result_unknown", "reason=" + reason);
                            logPaymentStage(nextCommand, "recovery_recommended", "reason=" + reason);
                            android.util.Log.i(TAG, "Purchase dialog did not reach strong completion markers ("
                                    + reason + "), stopping composite flow");
                            composite.completeComposite(response);
                            return;
                        }
                        // A declined outcome after a full dialog also ends the flow with the
                        // purchase response, so no later step runs.
                        if (sessionResult.getFinancialOutcomeHint()
                                == TransactionSessionResult.FinancialOutcomeHint.DECLINED) {
                            String reason = sessionResult.getFinancialOutcomeReason();
                            logPaymentStage(nextCommand, "approval_detected", "state=DECLINED, reason=" + reason);
                            android.util.Log.i(TAG, "Purchase declined after full dialog (" + reason
                                    + "), skipping Suspend/Commit");
                            composite.completeComposite(response);
                            return;
                        }
                        String reason = sessionResult.getFinancialOutcomeReason();
                        logPaymentStage(nextCommand, "dialog_completed", "reason=" + reason);
                        logPaymentStage(nextCommand, "commit_on_dialog_complete", "reason=" + reason);
                        android.util.Log.i(TAG, "Purchase dialog completed (" + reason
                                + "), continuing Suspend/Commit flow");
                    }
                    
                    // The stage logs name the step about to start: after a purchase the next step
                    // is logged as suspend_started, and after a Suspend it is logged as
                    // commit_started.
                    if (composite.hasMoreCommands()) {
                        if (nextCommand.getOperation() == UposOperation.Purchase
                                || nextCommand.getOperation() == UposOperation.PurchaseWithCashback) {
                            logPaymentStage(nextCommand, "suspend_started", "");
                        } else if (nextCommand.getOperation() == UposOperation.Suspend) {
                            logPaymentStage(nextCommand, "commit_started", "");
                        }
                        executeComposite(composite);
                    } else {
                        // Falls back to the last step's response when no purchase response was
                        // saved, as with a composite that has no Purchase or PurchaseWithCashback
                        // step.
                        byte[] mainResponse = composite.getMainResponse() != null
                                ? composite.getMainResponse() : response;
                        composite.completeComposite(mainResponse);
                    }
                }
            });
    }

    /**
     * True only when a purchase response was saved, the failing step is Suspend or Commit, and the
     * composite's session result shows strong completion evidence; in that case the purchase
     * outcome is already settled, so the failed step does not fail it.
     */
    private boolean shouldCompleteWithPurchaseResultAfterPostProcessingFailure(
            CompositeCommand composite, Command nextCommand) {
        if (composite == null || nextCommand == null || composite.getMainResponse() == null) {
            return false;
        }
        UposOperation op = nextCommand.getOperation();
        if (op != UposOperation.Suspend && op != UposOperation.Commit) {
            return false;
        }
        TransactionSessionResult sessionResult = composite.getSessionResult();
        return sessionResult != null && sessionResult.hasStrongCompletionEvidence();
    }

    /**
     * Walks the cause chain and appends the first non-empty message that differs from the prefix
     * itself. For example, a wrapper with a null message whose cause says "timeout" on a Commit
     * step gives "Step Commit failed: timeout". A null command or operation gives "Step Unknown
     * failed".
     */
    private String buildStepErrorMessage(Command command, Throwable error) {
        String operation = command != null && command.getOperation() != null
                ? command.getOperation().name() : "Unknown";
        String message = "Step " + operation + " failed";
        Throwable current = error;
        while (current != null) {
            String currentMessage = current.getMessage();
            if (currentMessage != null && !currentMessage.isEmpty() && !currentMessage.equals(message)) {
                return message + ": " + currentMessage;
            }
            current = current.getCause();
        }
        return message;
    }

    /**
     * The checks run in a fixed priority and the first one that matches decides: tag values, then
     * decline words in either decoding, then the status field of responses that start 00 5E, then
     * success words. Declines are checked before success words because "не одобрено" also contains
     * "одобрено".
     */
    private ApprovalDecision evaluatePurchaseApproval(byte[] response) {
        if (response == null || response.length == 0) {
            return new ApprovalDecision(ApprovalState.UNKNOWN, "no_response");
        }

        ApprovalDecision ttkDecision = detectApprovalByTtkTags(response);
        if (ttkDecision != null) {
            return ttkDecision;
        }

        // Both decodings are kept because the same bytes read as text in only one of them; each is
        // lowercased so the lowercase needles below match.
        String utf8Text = new String(response, StandardCharsets.UTF_8).toLowerCase();
        String cp866Corrected = new String(response, java.nio.charset.Charset.forName("CP866")).toLowerCase();

        if (containsDeclineText(cp866Corrected) || containsDeclineText(utf8Text)) {
            return new ApprovalDecision(ApprovalState.DECLINED, "text:decline");
        }

        Boolean sberStatus = detectSbPilotStatus(response, cp866Corrected, utf8Text);
        if (sberStatus != null) {
            return new ApprovalDecision(
                    sberStatus ? ApprovalState.APPROVED : ApprovalState.DECLINED,
                    "fields:statusCode");
        }

        if (containsAny(cp866Corrected, "одобрено", "успешно", "approve")) {
            return new ApprovalDecision(ApprovalState.APPROVED, "text:cp866");
        }
        if (containsAny(utf8Text, "одобрено", "успешно", "approve")) {
            return new ApprovalDecision(ApprovalState.APPROVED, "text:utf8");
        }

        return new ApprovalDecision(ApprovalState.UNKNOWN, "no_official_success_marker");
    }

    /**
     * Requires at least 16 bytes, a 00 5E start and no decline text. Among the readable strings
     * from offset 10 it also needs three fields: one with four or more asterisks followed later by
     * three or four digits, such as "****1234"; an exact "dd/dd", such as "12/27"; and exactly
     * twelve digits.
     */
    private boolean shouldContinueCommitFlowForUnknown(byte[] response) {
        if (response == null || response.length < 16) {
            return false;
        }
        if ((response[0] & 0xFF) != 0x00 || (response[1] & 0xFF) != 0x5E) {
            return false;
        }

        String utf8Text = new String(response, StandardCharsets.UTF_8).toLowerCase();
        String cp866Corrected = new String(response, java.nio.charset.Charset.forName("CP866")).toLowerCase();
        if (containsDeclineText(cp866Corrected) || containsDeclineText(utf8Text)) {
            return false;
        }

        boolean hasMaskedPan = false;
        boolean hasExpiry = false;
        boolean hasRrn = false;

        for (String field : extractNullSeparatedStrings(response, 10)) {
            if (field == null) {
                continue;
            }
            String normalized = field.trim();
            // matches() must cover the whole trimmed field. Each flag is only set, never reset, so
            // the fields can appear in any order.
            if (!hasMaskedPan && normalized.matches(".*\\*{4,}.*\\d{3,4}.*")) {
                hasMaskedPan = true;
            }
            if (!hasExpiry && normalized.matches("\\d{2}/\\d{2}")) {
                hasExpiry = true;
            }
            if (!hasRrn && normalized.matches("\\d{12}")) {
                hasRrn = true;
            }
        }

        return hasMaskedPan && hasExpiry && hasRrn;
    }

    /**
     * Returns null when there is no FF FE marker or none of the three tags yields a valid value,
     * which lets the caller fall back to text checks. Tag 0xA1 is tried first, then 0xA5, where 0
     * approves, then 0x9B, where only "00" approves; for example, 0x9B with "05" gives DECLINED
     * with reason "ttk:responseCode=05".
     */
    private ApprovalDecision detectApprovalByTtkTags(byte[] response) {
        int payloadOffset = findTlvPayloadOffset(response);
        if (payloadOffset < 0) {
            return null;
        }

        Boolean approveFlag = extractApproveFlag(response, payloadOffset, response.length);
        if (approveFlag != null) {
            return new ApprovalDecision(
                    approveFlag ? ApprovalState.APPROVED : ApprovalState.DECLINED,
                    "ttk:approve");
        }

        Integer completionCode = extractLittleEndianIntTagValue(response, payloadOffset, response.length, 0xA5);
        if (completionCode != null) {
            return new ApprovalDecision(
                    completionCode == 0 ? ApprovalState.APPROVED : ApprovalState.DECLINED,
                    "ttk:completionCode=" + completionCode);
        }

        String responseCode = extractTextTagValue(response, payloadOffset, response.length, 0x9B);
        if (responseCode != null && !responseCode.isEmpty()) {
            return new ApprovalDecision(
                    "00".equals(responseCode) ? ApprovalState.APPROVED : ApprovalState.DECLINED,
                    "ttk:responseCode=" + responseCode);
        }

        return null;
    }

    /**
     * Logs only for Purchase, PurchaseWithCashback, Suspend and Commit. A request id of zero
     * prints as "none" and any other value as eight uppercase hex digits; for example, 255 becomes
     * 000000FF.
     */
    private void logPaymentStage(Command command, String stage, String details) {
        if (command == null) {
            return;
        }
        UposOperation operation = command.getOperation();
        if (operation != UposOperation.Purchase
                && operation != UposOperation.PurchaseWithCashback
                && operation != UposOperation.Suspend
                && operation != UposOperation.Commit) {
            return;
        }
        Parameters params = command.getParameters();
        String requestId = "none";
        if (params != null && params.getRequestId() != 0) {
            requestId = String.format("%08X", params.getRequestId());
        }
        StringBuilder message = new StringBuilder();
        message.append("[payment_stage] stage=").append(stage)
                .append(", operation=").append(operation)
                .append(", requestId=").append(requestId);
        if (details != null && !details.isEmpty()) {
            message.append(", ").append(details);
        }
        android.util.Log.i(TAG, message.toString());
    }

    /**
     * Returns the index just past the first FF FE pair, or -1 when there is none or the data is
     * shorter than 4 bytes. For example, bytes 00 FF FE A1 give 3.
     */
    private int findTlvPayloadOffset(byte[] data) {
        if (data == null || data.length < 4) {
            return -1;
        }
        if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xFE) {
            return 2;
        }
        for (int i = 0; i < data.length - 1; i++) {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xFE) {
                return i + 2;
            }
        }
        return -1;
    }

    /**
     * Text values y, yes or true and n, no or false decide first. Any other value falls back to
     * its last byte, where non-zero means true; for example, 00 01 trims to empty text and gives
     * true, while 00 00 gives false.
     */
    private Boolean extractApproveFlag(byte[] data, int start, int end) {
        byte[] value = findKnownTagValue(data, start, end, 0xA1);
        if (value == null || value.length == 0) {
            return null;
        }

        String text = decodeTagText(value);
        if ("y".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text) || "true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("n".equalsIgnoreCase(text) || "no".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return false;
        }
        return (value[value.length - 1] & 0xFF) != 0;
    }

    /**
     * An ASCII decimal value of up to five digits is tried first; otherwise 1, 2 or 4 bytes are
     * read little-endian. For example, 34 32 parses as the text "42", while 2A 00 reads as 42. A
     * 4-byte value with its top bit set comes out negative.
     */
    private Integer extractLittleEndianIntTagValue(byte[] data, int start, int end, int expectedTag) {
        byte[] value = findKnownTagValue(data, start, end, expectedTag);
        if (value == null || value.length == 0) {
            return null;
        }

        Integer asciiValue = parseAsciiNumericTagValue(value);
        if (asciiValue != null) {
            return asciiValue;
        }
        if (value.length == 1) {
            return value[0] & 0xFF;
        }
        if (value.length == 2) {
            return ((value[1] & 0xFF) << 8) | (value[0] & 0xFF);
        }
        if (value.length == 4) {
            return ((value[3] & 0xFF) << 24)
                    | ((value[2] & 0xFF) << 16)
                    | ((value[1] & 0xFF) << 8)
                    | (value[0] & 0xFF);
        }
        return null;
    }

    /**
     * Nul characters are removed and whitespace trimmed before matching. At most five ASCII digits
     * are accepted, so parseInt cannot overflow for matched text.
     */
    private Integer parseAsciiNumericTagValue(byte[] value) {
        if (value == null || value.length == 0) {
            return null;
        }
        String text = decodeTagText(value)
                .replace("\0", "")
                .trim();
        if (!text.matches("\\d{1,5}")) {
            return null;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private String extractTextTagValue(byte[] data, int start, int end, int expectedTag) {
        byte[] value = findKnownTagValue(data, start, end, expectedTag);
        if (value == null || value.length == 0) {
            return null;
        }
        // Nul characters and surrounding whitespace are stripped, so a value of only spaces or
        // nuls yields an empty string rather than null.
        return decodeTagText(value).replace("\0", "").trim();
    }

    /**
     * Scans byte by byte for the tag and reads the next byte as a one-byte length. A candidate
     * with zero length, one that runs past end, or one that fails isValidKnownTtkValue is skipped,
     * and the scan resumes at the next byte, so a tag byte inside other data can also match. For
     * example, A5 01 00 yields the value {00}.
     */
    private byte[] findKnownTagValue(byte[] data, int start, int end, int expectedTag) {
        if (data == null || start < 0 || start >= end) {
            return null;
        }
        for (int i = start; i < end - 1; i++) {
            if ((data[i] & 0xFF) != expectedTag) {
                continue;
            }
            int length = data[i + 1] & 0xFF;
            if (length <= 0 || i + 2 + length > end) {
                continue;
            }
            byte[] value = new byte[length];
            System.arraycopy(data, i + 2, value, 0, length);
            if (isValidKnownTtkValue(expectedTag, value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Allowed sizes are 1, 2 or 4 bytes for 0xA5 and 0xA1, and 2 or 3 decimal digits for 0x9B; any
     * other tag is rejected.
     */
    private boolean isValidKnownTtkValue(int tag, byte[] value) {
        if (value == null) {
            return false;
        }
        switch (tag) {
            case 0xA5:
                return value.length == 1 || value.length == 2 || value.length == 4;
            case 0xA1:
                return value.length == 1 || value.length == 2 || value.length == 4;
            case 0x9B:
                if (value.length != 2 && value.length != 3) {
                    return false;
                }
                String text = decodeTagText(value).trim();
                return text.matches("\\d{2,3}");
            default:
                return false;
        }
    }

    /**
     * Decodes the value in both charsets and keeps the one with the higher printableScore; ties go
     * to UTF-8.
     */
    private String decodeTagText(byte[] value) {
        String utf8 = new String(value, StandardCharsets.UTF_8)
                .replace("\0", "")
                .trim();
        String cp866 = new String(value, java.nio.charset.Charset.forName("CP866"))
                .replace("\0", "")
                .trim();
        return printableScore(cp866) > printableScore(utf8) ? cp866 : utf8;
    }

    /**
     * Applies only to responses that begin 00 5E. It returns null when no status is found, true
     * for status 0 and false for any other status, trying the CP866 text before the UTF-8 text.
     */
    private Boolean detectSbPilotStatus(byte[] response, String cp866Corrected, String utf8Text) {
        if (response.length < 2 || (response[0] & 0xFF) != 0x00 || (response[1] & 0xFF) != 0x5E) {
            return null;
        }

        Integer statusCode = extractFirstStatusCode(cp866Corrected);
        if (statusCode == null) {
            statusCode = extractFirstStatusCode(utf8Text);
        }

        return statusCode == null ? null : statusCode == 0;
    }

    /**
     * Returns the number before the comma in the first nul-separated field whose prefix is one to
     * five digits. For example, fields "abc" and "0,ok" give 0; ",x" is skipped because the comma
     * must not come first, and "ab,1" is skipped because its prefix is not digits.
     */
    private Integer extractFirstStatusCode(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        String[] fields = text.split("\0");
        for (String field : fields) {
            String normalized = field.trim();
            if (normalized.isEmpty()) {
                continue;
            }
            int comma = normalized.indexOf(',');
            if (comma <= 0) {
                continue;
            }
            String statusPart = normalized.substring(0, comma).trim();
            if (statusPart.matches("\\d{1,5}")) {
                try {
                    return Integer.parseInt(statusPart);
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Splits the data from startOffset into runs of non-zero bytes, decodes each run both ways,
     * keeps the better-scoring text and adds it only if looksLikeHumanText accepts it. For
     * example, 00 31 32 2F 32 37 00 yields ["12/27"]. An out-of-range offset gives an empty list.
     */
    private java.util.List<String> extractNullSeparatedStrings(byte[] data, int startOffset) {
        java.util.List<String> result = new java.util.ArrayList<>();
        if (data == null || startOffset < 0 || startOffset >= data.length) {
            return result;
        }

        int i = startOffset;
        while (i < data.length) {
            while (i < data.length && data[i] == 0x00) {
                i++;
            }
            if (i >= data.length) {
                break;
            }

            int start = i;
            while (i < data.length && data[i] != 0x00) {
                i++;
            }

            int length = i - start;
            if (length <= 0) {
                continue;
            }

            String utf8 = new String(data, start, length, StandardCharsets.UTF_8)
                    .replace("\0", "")
                    .trim();
            String cp866 = new String(data, start, length, java.nio.charset.Charset.forName("CP866"))
                    .replace("\0", "")
                    .trim();
            String picked = printableScore(cp866) > printableScore(utf8) ? cp866 : utf8;
            if (looksLikeHumanText(picked)) {
                result.add(picked);
            }
        }
        return result;
    }

    /**
     * Printable ASCII scores 2, characters in the Cyrillic block score 3, and the listed
     * punctuation adds 1 more on top of its ASCII 2; for example, "ок." scores 3+3+3=9.
     * Replacement characters from invalid UTF-8 score nothing, so CP866 wins for Cyrillic bytes.
     */
    private int printableScore(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        int score = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch >= 0x20 && ch <= 0x7E) {
                score += 2;
            }
            if (ch >= 0x0400 && ch <= 0x04FF) {
                score += 3;
            }
            if (ch == ' ' || ch == ',' || ch == '.' || ch == '/' || ch == ':' || ch == '-') {
                score += 1;
            }
        }
        return score;
    }

    /**
     * Accepted when at least 70% of the characters are digits, Latin or Cyrillic letters or the
     * listed symbols; for example, ten characters need seven good ones, since 7*10 >= 10*7.
     */
    private boolean looksLikeHumanText(String text) {
        if (text == null) {
            return false;
        }
        String normalized = text.replace("\0", "").trim();
        if (normalized.isEmpty()) {
            return false;
        }
        int good = 0;
        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            if ((ch >= '0' && ch <= '9')
                    || (ch >= 'A' && ch <= 'Z')
                    || (ch >= 'a' && ch <= 'z')
                    || (ch >= 0x0400 && ch <= 0x04FF)
                    || ch == ' '
                    || ch == '*'
                    || ch == '/'
                    || ch == '.'
                    || ch == ','
                    || ch == ':'
                    || ch == '-'
                    || ch == '_'
                    || ch == '#') {
                good++;
            }
        }
        return good * 10 >= normalized.length() * 7;
    }

    /**
     * Lowercases again, so the check also works on text that callers have not lowercased.
     */
    private boolean containsDeclineText(String text) {
        if (text == null) {
            return false;
        }
        String normalized = text.toLowerCase();
        return normalized.contains("недостаточно")
                || normalized.contains("отказ")
                || normalized.contains("declined")
                || normalized.contains("insufficient")
                || normalized.contains("не одобр")
                || normalized.contains("ошибка");
    }

    /**
     * Plain substring match without case folding, so callers pass lowercased text; the first hit
     * returns true.
     */
    private boolean containsAny(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries every start index where seq still fits. An empty seq matches any data, including empty
     * data.
     */
    private boolean containsSequence(byte[] data, byte[] seq) {
        if (data.length < seq.length) return false;
        for (int i = 0; i <= data.length - seq.length; i++) {
            boolean match = true;
            for (int j = 0; j < seq.length; j++) {
                if (data[i + j] != seq[j]) {
                    match = false;
                    break;
                }
            }
            if (match) return true;
        }
        return false;
    }

    /**
     * Проверка: является ли ошибка результатом отмены команды.
     * Отмена (CANCELED_BY_USER / CANCELED_ON_TERMINAL) распознаётся
     * во всей цепочке причин.
     */
    private boolean isCanceledError(Throwable throwable) {
        // True when any throwable in the cause chain carries one of the two cancel markers.
        return extractCanceledException(throwable) != null;
    }

    /**
     * Извлекает типизированный Exception отмены из произвольного Throwable.
     * Возвращает null, если ошибка не является отменой.
     */
    private Exception extractCanceledException(Throwable throwable) {
        // Returns the first throwable in the chain whose message exactly equals a marker, wrapping
        // it when it is not an Exception. For example, a CompletionException caused by
        // Exception("CANCELED_ON_TERMINAL") has a different message of its own, so the inner
        // exception is returned.
        Throwable current = throwable;
        while (current != null) {
            String message = current.getMessage();
            if ("CANCELED_BY_USER".equals(message) || "CANCELED_ON_TERMINAL".equals(message)) {
                if (current instanceof Exception) {
                    return (Exception) current;
                }
                return new Exception(message, current);
            }
            current = current.getCause();
        }
        return null;
    }

    /**
     * Извлечь messageId из ответа: 4 байта LE начиная с offset 3, старший бит отбрасывается.
     */
    private long extractMessageId(byte[] response) {
        // Reads the same bytes with the same mask as handleResponse and returns 0 for null or for
        // fewer than 7 bytes; for example, bytes 3 to 6 of 05 00 00 00 give 5.
        if (response == null || response.length < 7) return 0;
        long lowWord = ((response[3] & 0xFF) | ((response[4] & 0xFF) << 8) | ((response[5] & 0xFF) << 16));
        // The int shift by 24 can turn negative and sign-extend when widened to long, but the
        // final mask clears every bit above bit 30, so the result still matches handleResponse.
        long fullMessageId = lowWord | ((response[6] & 0xFF) << 24);
        return fullMessageId & 0x7FFFFFFFL;
    }
    
    /**
     * Настроить слушатели событий.
     */
    private void setupEventListeners() {
    }
    
    /**
     * UNKNOWN covers both a missing response and a response that matched no rule.
     */
    private enum ApprovalState {
        APPROVED,
        DECLINED,
        UNKNOWN
    }

    /**
     * Holds an approval state together with the rule that produced it, such as "ttk:approve" or
     * "text:decline", so the basis of a decision can be logged.
     */
    private static final class ApprovalDecision {
        final ApprovalState state;
        final String reason;

        ApprovalDecision(ApprovalState state, String reason) {
            this.state = state;
            this.reason = reason;
        }

        boolean isApproved() {
            return state == ApprovalState.APPROVED;
        }

        boolean isUnknown() {
            return state == ApprovalState.UNKNOWN;
        }
    }
    
}
