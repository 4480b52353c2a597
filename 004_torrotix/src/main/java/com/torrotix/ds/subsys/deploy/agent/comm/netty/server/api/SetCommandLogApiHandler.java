/*
 * Streams a log upload for one agent command to a file without aggregating the request. The query
 * string gives the log name and an optional offset. A database transaction checks that the command
 * exists for the authenticated endpoint; the file is then opened on the I/O operator, and 100
 * Continue is sent if the client expects it. Content chunks are queued on the event loop and
 * drained by a single I/O task, with an empty buffer marking the end. At the end the file is
 * committed to the log service and 204 is returned. Auto-read stays off while the handler is
 * installed, so the handler paces reads itself.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.IOOperator;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.Future;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/*******************************************************************************
 * Writes log content uploaded from the agent.
 *
 ******************************************************************************/
class SetCommandLogApiHandler extends BaseApiHandler implements DBOperation {
    private final AgentCommandFactory agentCommandFactory;
    private final DBOperator dbOperator;
    private final IOOperator ioOperator;
    private final AgentLogFileService agentLogFileService;

    /**
     * Hands chunks from the event loop to the I/O task. An unreadable buffer in the queue is the
     * end-of-upload marker, so real empty chunks are never queued.
     */
    private final Queue<ByteBuf> contentQueue;
    /**
     * True while an ioThread task is scheduled or running, so at most one task drains the queue at
     * a time.
     */
    private final AtomicBoolean ioThreadRunning;

    private UUID commandId;

    // available after decodeRequest():
    private String name;
    private long offset;

    private boolean foundCommand;

    /**
     * needsContinue decides whether 100 Continue is sent once the file is open and whether a 400
     * closes the channel. savedAutoRead holds the channel's setting so it can be restored on
     * removal.
     */
    private boolean needsContinue;
    private boolean savedAutoRead;

    private File logFile;
    private byte[] cachedBuffer;

    /**
     * Once set after a 400, every later message on the channel is released without being handled.
     */
    private boolean closingChannel;

    /**
     * Written on the I/O thread and read on the event loop. Non-null means the file is open and
     * queued content may be drained.
     */
    private volatile OutputStream logFileStream;

    public SetCommandLogApiHandler(AgentCommandFactory agentCommandFactory, DBOperator dbOperator,
            IOOperator ioOperator, ProtocolSerializer serializer,
            AgentLogFileService agentLogFileService,
            UUID commandId) {

        super(serializer);

        agentCommandFactory.getClass();
        dbOperator.getClass();
        ioOperator.getClass();
        agentLogFileService.getClass();
        commandId.getClass();

        this.agentCommandFactory = agentCommandFactory;
        this.dbOperator = dbOperator;
        this.ioOperator = ioOperator;
        this.agentLogFileService = agentLogFileService;

        this.commandId = commandId;

        contentQueue = new ConcurrentLinkedQueue<>();
        ioThreadRunning = new AtomicBoolean();
    }

    /**
     * Auto-read is turned off so that the handler requests more input itself, through the
     * ctx.read() an ioThread pass makes when it empties the queue.
     */
    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        super.handlerAdded(ctx);
        ChannelConfig config = ctx.channel().config();
        savedAutoRead = config.isAutoRead();
        config.setAutoRead(false);
    }

    /**
     * If an upload was started but never committed (commitLogFile clears logFile), the stream is
     * closed and the temporary file is deleted on the I/O operator. Buffers still queued are
     * released, and auto-read is restored.
     */
    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        if (logFileStream != null || logFile != null) {
            ioOperator.run(null, () -> {
                try {
                    closeLogFile();
                }
                finally {
                    logFile.delete();
                }
            });
        }
        ByteBuf buf;
        while ((buf = contentQueue.poll()) != null) {
            ReferenceCountUtil.release(buf);
        }
        ctx.channel().config().setAutoRead(savedAutoRead);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        boolean consumed = false;
        try {
            // A FullHttpRequest is at once a request, content and last content, so one message can
            // pass through all three branches below in order.
            if (!closingChannel) {
                if (msg instanceof HttpRequest) {
                    HttpRequest request = (HttpRequest) msg;
                    startRequestTiming(request);
                    consumed = true;

                    try {
                        this.needsContinue = HttpUtil.is100ContinueExpected(request);
                        initRequestInfo(request);
                        decodeRequest(request);
                    }
                    catch (Exception e) {
                        // When the request expected 100 Continue, the channel stays open after the
                        // 400. Otherwise closingChannel is set and the channel closes once the 400
                        // has been written.
                        ChannelFuture future = send400BadRequest(e);
                        if (!needsContinue) {
                            this.closingChannel = true;
                            future.addListener(ChannelFutureListener.CLOSE);
                        }
                        consumed = !(msg instanceof HttpContent);
                        return;
                    }
                    finally {
                        // A request without content is released here on both the success and error
                        // paths; consumed is already true, so the outer finally does not release it
                        // again. A request that is also content is queued below, or released by the
                        // outer finally on the error path.
                        if (!(msg instanceof HttpContent)) {
                            ReferenceCountUtil.release(msg);
                        }
                    }

                    handleRequest();
                }

                if (msg instanceof HttpContent) {
                    addUploadContent((HttpContent) msg);
                    consumed = true;
                }
                if (msg instanceof LastHttpContent) {
                    endUpload();
                    consumed = true;
                }

                // Messages that are not HTTP parts are passed on to the next handler unchanged.
                if (!consumed) {
                    consumed = true;
                    ctx.fireChannelRead(msg);
                }
            }
        }
        catch (Throwable e) {
            send500ServerError(e);
        }
        finally {
            if (!consumed) {
                ReferenceCountUtil.release(msg);
            }
        }
    }

    @Override
    public void transaction(TxContext context) throws Exception {
        // Only the existence of the command for the authenticated endpoint is checked; nothing on
        // the thin command is changed.
        foundCommand = agentCommandFactory.getThinCommand(getAuthenticatedEndpointId(), commandId) != null;
    }

    @Override
    public void transactionSuccess() throws Exception {
        assert inEventLoop();
        if (!foundCommand) {
            send404NotFound("command not found: id=" + commandId);
        }
        else {
            // The file is opened off the event loop, and openLogFileComplete continues on this
            // context's executor once the file is open or the open has failed.
            ioOperator.run(getCtx().executor(), this::openLogFile)
                    .addListener((Future<? super Void> future) -> openLogFileComplete(future));
        }
    }

    @Override
    public void transactionFailure(Throwable cause) {
        send500ServerError(cause);
    }

    @Override
    protected void handleRequest() {
        dbOperator.run(getCtx().executor(), this);
    }

    /**
     * channelRead is overridden and handles the streamed request parts itself, so the base class's
     * full-request path is not used here; both methods throw if reached.
     */
    @Override
    protected void decodeRequest(FullHttpRequest request) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
        throw new UnsupportedOperationException();
    }

    private void closeLogFile() throws IOException {
        // The field is cleared before close, so it reads null afterwards even if close throws, and
        // a second call does nothing.
        OutputStream out = logFileStream;
        logFileStream = null;
        if (out != null) {
            out.close();
        }
    }

    private boolean inEventLoop() {
        return getCtx().executor().inEventLoop();
    }

    private File getTempFile() throws IOException {
        return agentLogFileService.createTempLogFile();
    }

    private void commitLogFile() throws IOException {
        closeLogFile();
        agentLogFileService.uploadLogFile(commandId.toString(), logFile, name);
        logFile = null;
    }

    private void openLogFile() throws IOException {
        assert !inEventLoop();
        logFile = getTempFile();
        // With an offset of zero or more, the stream comes from the service's extendLogFile for
        // this command and name at that offset. With the default of -1, a fresh stream is opened
        // on the new temporary file. logFile is set in both cases, and commitLogFile later uploads
        // it under the command id and name.
        if (offset >= 0) {
            logFileStream = agentLogFileService.extendLogFile(commandId.toString(), name, offset);
        }
        else {
            logFileStream = new FileOutputStream(logFile);
        }
    }

    private void openLogFileComplete(Future<? super Void> future) {
        assert inEventLoop();
        if (future.isSuccess()) {
            // 100 Continue is sent only after the file is open. Draining starts here because
            // content may have queued while the file was opening, when addUploadContent and
            // endUpload do not start the I/O task.
            if (needsContinue) {
                send100Continue();
            }

            // content may have queued up while the log file was being opened
            runIOThread();
        }
        else {
            send500ServerError(future.cause());
        }
    }

    private void decodeRequest(HttpRequest request) {
        decodeQueryParameters(request.uri());
        // A request without a name parameter is rejected, and channelRead answers the thrown
        // exception with 400.
        if (this.name == null) {
            throw new RuntimeException("bad request");
        }
    }

    private void addUploadContent(HttpContent content) {
        assert inEventLoop();
        ByteBuf buf = content.content();
        // A chunk with no readable bytes is released instead of queued, since ioThread would read
        // it as the end marker.
        if (buf.isReadable()) {
            contentQueue.add(buf);
        }
        else {
            ReferenceCountUtil.release(buf);
        }
        if (logFileStream != null) {
            runIOThread();
        }
    }

    private void endUpload() {
        assert inEventLoop();
        // The shared empty buffer is the end marker; ioThread finishes the log when it polls this
        // marker after all earlier chunks.
        contentQueue.add(Unpooled.EMPTY_BUFFER);
        if (logFileStream != null) {
            runIOThread();
        }
    }

    private void runIOThread() {
        // Only the caller that flips the flag from false to true schedules a task. Chunks queued
        // while a task runs are picked up when that task rechecks the queue in its finally block.
        if (ioThreadRunning.compareAndSet(false, true)) {
            ioOperator.run(null, this::ioThread);
        }
    }

    // runs in I/O thread only
    private void ioThread() {
        assert ioThreadRunning.get();
        ByteBuf buf;
        boolean done = false;
        try {
            // Each task handles at most 100 buffers before rescheduling itself. With 250 queued,
            // passes of 100, 100 and 50 run, and only the last one, finding the queue empty, calls
            // ctx.read(). Every polled buffer is released after use, including the end marker.
            for (int i = 0; i < 100 && (buf = contentQueue.poll()) != null; i++) {
                try {
                    if (!buf.isReadable()) {
                        done = true;
                        finishLog();
                        return;
                    }
                    writeLogContent(buf);
                }
                finally {
                    ReferenceCountUtil.release(buf);
                }
            }
        }
        catch (Throwable t) {
            done = true;
            send500ServerError(t);
        }
        finally {
            // The flag is cleared before the queue is rechecked, so a chunk added right after the
            // check can still start a new task through runIOThread. After the end marker or an
            // error, nothing more is scheduled or read.
            ioThreadRunning.set(false);
            if (done) {
                return;
            }
            if (!contentQueue.isEmpty()) {
                runIOThread();
            }
            else {
                getCtx().read();
            }
        }
    }

    // runs in I/O thread only
    private void writeLogContent(ByteBuf buf) throws IOException {
        // Heap buffers are written straight from their backing array, starting at arrayOffset plus
        // readerIndex; other buffers are copied into cachedBuffer first. The reader index is not
        // moved, and the buffer is released right after the write.
        final int len = buf.readableBytes();
        byte[] buffer;
        int off;
        if (buf.hasArray()) {
            buffer = buf.array();
            off = buf.arrayOffset() + buf.readerIndex();
        }
        else {
            // cachedBuffer only grows: chunks of 8192 and then 4096 bytes share one 8192-byte
            // array, and a 16384-byte chunk replaces it.
            if (cachedBuffer == null || cachedBuffer.length < len) {
                cachedBuffer = new byte[len];
            }
            buffer = cachedBuffer;
            buf.getBytes(buf.readerIndex(), buffer, 0, len);
            off = 0;
        }
        logFileStream.write(buffer, off, len);
    }

    // runs in the I/O thread only
    private void finishLog() throws IOException {
        commitLogFile();
        send204NoContent();
    }

    private void decodeQueryParameters(String uri) {
        // For a URI ending in ?name=out.log&offset=1024, this sets name to out.log and offset to
        // 1024; without an offset parameter, offset becomes -1. Only the first value of each
        // parameter is used, and a non-numeric offset throws, which channelRead turns into a 400.
        QueryStringDecoder decoder = new QueryStringDecoder(uri);
        List<String> list = decoder.parameters().get("name");
        if (list != null && !list.isEmpty()) {
            name = list.get(0);
        }
        else {
            name = null;
        }
        list = decoder.parameters().get("offset");
        if (list != null && !list.isEmpty()) {
            offset = Long.parseLong(list.get(0));
        }
        else {
            offset = -1L;
        }
    }
}
