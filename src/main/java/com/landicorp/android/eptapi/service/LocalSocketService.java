/*
 * Runs a named Unix-domain server socket on a background thread, accepting clients one at a time
 * and passing each connection's streams to onDataAvailable until it returns false, the client
 * closes, or shutdown sets the abort flag. In one-time mode the listen socket closes after the
 * first accept so a single client is served; otherwise the thread loops back to accept. shutdown
 * closes both sockets, locking the client socket as doClientWork does.
 */
package com.landicorp.android.eptapi.service;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

public abstract class LocalSocketService {
    private LocalServerSocket listenSocket;
    private LocalSocket clientSocket;
    private Thread workThread;
    private String serviceName;
    private boolean isOneTimeMode;
    /**
     * Set by shutdown and cleared by startup; doClientWork checks it only when no input is
     * waiting.
     */
    private boolean isAbort;

    /**
     * 构造方法
     *
     * @param serviceName   服务名称
     * @param isOneTimeMode true为业务只处理一次就停止,false为不停止
     */
    public LocalSocketService(String serviceName, boolean isOneTimeMode) {
        this.serviceName = serviceName;
        this.isOneTimeMode = isOneTimeMode;
    }

    @Override
    protected void finalize() throws Throwable {
        this.shutdown();
        super.finalize();
    }

    /**
     * 是否正在运行中
     *
     * @return true为已经在运行，false为未运行
     */
    public boolean isRunning() {
        if (workThread == null) return false;

        return workThread.isAlive();
    }

    /**
     * 开始工作
     */
    public void startup() {
        // A second startup while the thread is alive does nothing; after it ends, a new thread is
        // created and the abort flag reset.
        if (!this.isRunning()) {
            isAbort = false;
            workThread = createWorkThread();
            workThread.start();
        }
    }

    private void shutdownListenSocket() {
        try {
            LocalServerSocket socket = listenSocket;
            if (socket != null) {
                synchronized (socket) {
                    socket.close();
                    listenSocket = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void shutdownClientSocket() {
        try {
            LocalSocket socket = clientSocket;
            if (socket != null) {
                // Locks the same object doClientWork locks around onDataAvailable, so closing
                // waits until a running handler call returns.
                synchronized (socket) {
                    socket.close();
                    clientSocket = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭
     */
    public void shutdown() {
        Log.d("LocalSocketService", "shutdown");
        this.shutdownListenSocket();
        this.shutdownClientSocket();
        isAbort = true;
    }

    private Thread createWorkThread() {
        return new Thread() {
            @Override
            public void run() {
                try {
                    // Releases a listen socket left from an earlier run before the service name is
                    // bound again.
                    LocalSocketService.this.shutdownListenSocket();
                    LocalServerSocket listenSocket = createServerSocket();
                    do {
                        LocalSocket clientSocket = socketAccept(listenSocket);
                        // Closing here stops further accepts; the while condition then ends the
                        // loop after this one client.
                        if (isOneTimeMode) {
                            LocalSocketService.this.shutdownListenSocket();
                        }
                        doClientWork(clientSocket);
                        LocalSocketService.this.shutdownClientSocket();

                    } while (!isOneTimeMode);
                } catch (IOException e) {
                    // Any I/O failure, including from accept or from binding the name, ends the
                    // thread quietly, after which isRunning returns false.
                    Log.i("LocalSocketService", "--- io exception ---", e);
                }
            }
        };
    }

    private LocalServerSocket createServerSocket() throws IOException {
        LocalServerSocket listenSocket = new LocalServerSocket(serviceName);
        this.listenSocket = listenSocket;
        return listenSocket;
    }

    private LocalSocket socketAccept(LocalServerSocket listenSocket) throws IOException {
        LocalSocket clientSocket = listenSocket.accept();
        this.clientSocket = clientSocket;
        return clientSocket;
    }

    /**
     * 处理客户端数据
     */
    protected void doClientWork(LocalSocket clientSocket) {
        try {
            PushbackInputStream input = new PushbackInputStream(clientSocket.getInputStream());
            OutputStream output;
            while (true) {
                // Data already buffered goes straight to onDataAvailable; it returning false ends
                // this client's session.
                if (input.available() != 0) {
                    synchronized (clientSocket) {
                        output = clientSocket.getOutputStream();
                        if (!this.onDataAvailable(input, output)) break;
                    }
                } else if (isAbort) {
                    break;
                } else {
                    // With nothing buffered, blocks for one byte: -1 means the client closed,
                    // otherwise the byte is pushed back so the next pass sees available() nonzero
                    // and the handler reads it first.
                    int b = input.read();
                    if (b < 0) break;
                    input.unread(b);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected LocalSocket getClientSocket() {
        return clientSocket;
    }

    /**
     * 数据通信时调用
     *
     * @param input  客户端数据
     * @param output 用于回传数据到客户端
     * @return 返回false则通信结束，返回true后继续等待客户端数据
     */
    protected abstract boolean onDataAvailable(InputStream input, OutputStream output);
}
