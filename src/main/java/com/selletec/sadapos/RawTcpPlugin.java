/*
 * Decodes base64 print data from the web layer and writes it to a printer socket on a background
 * thread. send checks its arguments first and rejects at once when input is missing or the base64
 * is malformed. Otherwise a pool task connects, starts a watchdog that closes the socket when the
 * remaining time runs out, writes, cancels the watchdog, waits briefly and resolves. Any exception
 * in that task becomes a rejection whose message comes from humanize and whose code comes from
 * codeOf, both checking the same exception types in the same order.
 */
package com.selletec.sadapos;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * RawTcpPlugin — отправка сырых данных печати по TCP.
 *
 * Web-код вызывает: RawTcp.send({ host, port, dataBase64,
 * connectTimeoutMs, totalTimeoutMs }) → Promise<{ ok: true }> либо reject с
 * сообщением и кодом ошибки.
 */
@CapacitorPlugin(name = "RawTcp")
public class RawTcpPlugin extends Plugin {

    /**
     * Delay after the flush and before try-with-resources closes the socket; the pool thread stays
     * busy for that time.
     */
    private static final int GRACE_MS = 200; // пауза перед закрытием соединения
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @PluginMethod
    public void send(final PluginCall call) {
        final String host = call.getString("host");
        final Integer portObj = call.getInt("port");
        final String dataBase64 = call.getString("dataBase64");
        final int connectTimeoutMs = call.getInt("connectTimeoutMs", 2000);
        final int totalTimeoutMs = call.getInt("totalTimeoutMs", 6000);

        if (host == null || host.isEmpty() || portObj == null || dataBase64 == null) {
            call.reject("Не заданы host/port/dataBase64");
            return;
        }
        final int port = portObj;

        final byte[] data;
        try {
            // Malformed input throws IllegalArgumentException, so the call is rejected before any
            // thread or socket is used.
            data = Base64.decode(dataBase64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("Данные печати повреждены (base64)");
            return;
        }

        // Сетевые операции — строго вне главного потока.
        executor.execute(() -> {
            long start = System.currentTimeMillis();
            try (Socket socket = new Socket()) {
                // A connect that takes longer than connectTimeoutMs throws SocketTimeoutException,
                // which humanize reports as a connection timeout.
                socket.connect(new InetSocketAddress(host, port), connectTimeoutMs);

                // Остаток общего тайм-аута после подключения (не меньше 1 с) — на запись/чтение.
                int remaining = (int) Math.max(1000,
                    totalTimeoutMs - (System.currentTimeMillis() - start));
                // Example: totalTimeoutMs 6000 with a 5500 ms connect leaves 500, which is raised
                // to 1000; an 800 ms connect leaves 5200.
                socket.setSoTimeout(remaining);
                // SoTimeout не ограничивает запись.
                Future<?> deadline = executor.submit(() -> {
                    Thread.sleep(remaining);
                    // If the write is still blocked when the sleep ends, closing the socket makes
                    // it throw, and the catch turns that into a rejection.
                    socket.close();
                    return null;
                });

                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
                // Interrupting the watchdog's sleep stops it from closing the socket after the
                // write has finished.
                deadline.cancel(true);

                // Краткая пауза перед закрытием соединения.
                Thread.sleep(GRACE_MS);

                JSObject result = new JSObject();
                result.put("ok", true);
                call.resolve(result);
            } catch (Exception e) {
                // Человекочитаемое сообщение и код ошибки.
                call.reject(humanize(e, host, port), codeOf(e));
            }
        });
    }

    private String humanize(Exception e, String host, int port) {
        if (e instanceof SocketTimeoutException) {
            return "Принтер недоступен (таймаут подключения)";
        }
        if (e instanceof ConnectException) {
            return "Принтер отказал в соединении (" + host + ":" + port + ")";
        }
        if (e instanceof NoRouteToHostException) {
            return "Нет маршрута к принтеру (" + host + ")";
        }
        if (e instanceof UnknownHostException) {
            return "Неверный адрес принтера (" + host + ")";
        }
        String msg = e.getMessage();
        return "Ошибка печати: " + (msg != null ? msg : e.getClass().getSimpleName());
    }

    /**
     * Codes follow humanize's branches; other exceptions use the class simple name, such as
     * SocketException when the watchdog closes the socket mid-write.
     */
    private String codeOf(Exception e) {
        if (e instanceof SocketTimeoutException) return "ETIMEDOUT";
        if (e instanceof ConnectException) return "ECONNREFUSED";
        if (e instanceof NoRouteToHostException) return "EHOSTUNREACH";
        if (e instanceof UnknownHostException) return "ENOTFOUND";
        return e.getClass().getSimpleName();
    }
}
