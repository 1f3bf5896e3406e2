/*
 * Runs a small HTTP server on a background thread that receives .txt files from a browser and adds
 * them to the book shelf. start binds the port and accepts one connection at a time. handle parses
 * the request line and headers; for a POST, receiveUpload reads exactly Content-Length bytes of
 * body, finds the first multipart part with a file name and passes its bytes to save. Every
 * request, GET or POST, is answered with the upload form plus a one-line result, and then the
 * connection is closed. stop closes the socket, which ends the accept loop.
 */
package com.tordetia.ebook.app.wifi;

import com.tordetia.ebook.app.app.AppContext;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.mvp.model.BookShelfManager;
import com.tordetia.ebook.app.net.manager.PathManager;
import com.tordetia.ebook.app.utils.EventMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * The Wi-Fi transfer server: plain HTTP on the device's addresses at WifiServerConfig's port, run
 * while the Wi-Fi screen is open. GET serves the upload page; a multipart POST of a .txt file from
 * that page's form is saved into the download directory, put on the shelf as a local book and
 * announced with a WIFI_TRANSFER_FILE_KEY event whose data is the file name.
 */
public class WifiTransferManager {

    /** True while an upload is being received. */
    public static boolean transferring;

    /**
     * Page bodies and part headers are UTF-8; request lines and protocol framing use ISO-8859-1,
     * so each byte maps to one char.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /**
     * Non-null while a server is running; only start and stop change it, both under the class
     * lock.
     */
    private static ServerSocket serverSocket;

    public static synchronized void start() {
        // Calling start again while the server is running does nothing.
        if (serverSocket != null) {
            return;
        }
        try {
            // The thread below uses this local rather than the field, so stop setting the field to
            // null does not affect the loop.
            final ServerSocket socket = new ServerSocket(WifiServerConfig.getPort());
            serverSocket = socket;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Connections are served one after another on this single thread; each is
                    // closed in finally, even when handle throws.
                    while (!socket.isClosed()) {
                        try {
                            Socket client = socket.accept();
                            try {
                                handle(client);
                            } finally {
                                client.close();
                            }
                        } catch (IOException e) {
                            // accept throws once stop closes the socket; that case is expected and
                            // not printed, and the loop then ends.
                            if (!socket.isClosed()) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, "wifi-transfer");
            // Daemon, so this thread does not keep the process alive on its own.
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            e.printStackTrace();
            // Binding failed (for example, the port is in use): clear the field so a later start
            // can try again.
            serverSocket = null;
        }
    }

    public static synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = null;
        }
        // Cleared in case stop comes while a body is being read.
        transferring = false;
    }

    private static void handle(Socket client) throws IOException {
        InputStream in = new BufferedInputStream(client.getInputStream());
        String requestLine = readLine(in);
        // The client closed the connection before sending anything.
        if (requestLine == null) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        String line;
        // readLine and receiveUpload share one BufferedInputStream, so the body read later starts
        // right after the blank line that ends the headers.
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                // Names are lower-cased so the lookups below match whatever case the client used;
                // a repeated header keeps its last value.
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        String message = "";
        // Any POST is taken as an upload, whatever its path; other methods just get the page.
        if (requestLine.startsWith("POST")) {
            message = receiveUpload(in, headers);
        }
        byte[] body = page(message).getBytes(UTF8);
        OutputStream out = client.getOutputStream();
        // Content-Length counts the UTF-8 bytes of the body, not its characters.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(LATIN1));
        out.write(body);
        out.flush();
    }

    /** Reads the multipart body, saves its file part and returns the line to show on the page. */
    private static String receiveUpload(InputStream in, Map<String, String> headers) throws IOException {
        String contentType = headers.get("content-type");
        int length;
        try {
            // A missing header gives parseInt(null), which throws, so the upload fails.
            length = Integer.parseInt(headers.get("content-length"));
        } catch (Exception e) {
            return "上传失败";
        }
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return "上传失败";
        }
        // Skips the 9 chars of "boundary=" and drops quotes: boundary="xyz" yields xyz.
        String boundary = contentType.substring(b + 9).replace("\"", "");
        transferring = true;
        byte[] data;
        try {
            // The whole body is held in memory, and a stream that ends before length bytes fails
            // the upload. transferring is true only during this read and is reset even if the read
            // throws.
            data = new byte[length];
            int read = 0;
            while (read < length) {
                int n = in.read(data, read, length - read);
                if (n < 0) {
                    return "上传失败";
                }
                read += n;
            }
        } finally {
            transferring = false;
        }

        byte[] delimiter = ("--" + boundary).getBytes(LATIN1);
        int partStart = indexOf(data, delimiter, 0);
        while (partStart >= 0) {
            // Skips the delimiter and the CRLF that ends its line.
            int headStart = partStart + delimiter.length + 2;
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(LATIN1), headStart);
            if (headEnd < 0) {
                break;
            }
            // The CRLF before the next delimiter belongs to that delimiter, so the content runs
            // from headEnd + 4 up to next. E.g. headEnd 50 and next 57 give content starting at 54
            // with 3 bytes.
            int next = indexOf(data, ("\r\n--" + boundary).getBytes(LATIN1), headEnd + 4);
            if (next < 0) {
                break;
            }
            String partHeaders = new String(data, headStart, headEnd - headStart, UTF8);
            String fileName = fileName(partHeaders);
            // Parts without a file name, or with an empty one when no file was chosen, are passed
            // over. The first named part decides the result, and a name not ending in .txt rejects
            // the upload.
            if (fileName != null && fileName.length() > 0) {
                if (!fileName.toLowerCase(Locale.US).endsWith(".txt")) {
                    return "只支持txt格式的文本文件";
                }
                return save(fileName, data, headEnd + 4, next - headEnd - 4);
            }
            // Points at the "--" of the next delimiter. After the closing delimiter no blank line
            // follows, so the loop ends through one of the breaks.
            partStart = next + 2;
        }
        return "请选择要上传的文件";
    }

    private static String save(String fileName, byte[] data, int offset, int count) throws IOException {
        // Saved under the client's file name in the download directory; an existing file of that
        // name is overwritten.
        File file = new File(PathManager.getInstance().getDownloadDir(), fileName);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data, offset, count);
        } finally {
            fos.close();
        }
        // The book is added to the shelf, and the event posted, only after the file is fully
        // written and closed.
        CollectBook book = new BookShelfManager().addLocalFile(AppContext.getContext(), file);

        EventMessage<String> event = new EventMessage<>();
        event.setKey("WIFI_TRANSFER_FILE_KEY");
        event.setData(fileName);
        EventBus.getDefault().post(event);
        return "《" + book.getName() + "》已加入书架";
    }

    /** The file name of a form part, without any client-side folders; null for plain fields. */
    private static String fileName(String partHeaders) {
        int i = partHeaders.indexOf("filename=\"");
        if (i < 0) {
            return null;
        }
        // 10 is the length of filename=" and a missing closing quote gives an empty name.
        // Everything up to the last / or \ is dropped, so C:\books\a.txt becomes a.txt.
        int end = partHeaders.indexOf('"', i + 10);
        String name = end < 0 ? "" : partHeaders.substring(i + 10, end);
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }

    /**
     * Plain byte search starting at from (a negative value counts as 0); returns -1 when the
     * pattern does not occur or is longer than what is left.
     */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            // LF ends the line and CR is dropped, so both CRLF and bare LF endings work.
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        // Returns null only at end of stream with nothing read; a last line without an LF is still
        // returned.
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), LATIN1);
    }

    /**
     * The message is escaped before it goes into the HTML, and an empty message adds no paragraph.
     * The form posts to /upload, which handle treats like any other POST.
     */
    private static String page(String message) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>WiFi传书</title></head><body>"
                + "<h2>WiFi传书</h2>"
                + "<p>选择电脑上的txt文本文件上传到手机书架，传输过程中请不要关闭手机上的WiFi传书页面。</p>"
                + "<form action=\"/upload\" method=\"post\" enctype=\"multipart/form-data\">"
                + "<input type=\"file\" name=\"file\" accept=\".txt,text/plain\"> "
                + "<input type=\"submit\" value=\"上传\"></form>"
                + (message.length() > 0 ? "<p>" + escape(message) + "</p>" : "")
                + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
