// Stand-in for Amazon S3 (not served here): the buckets the app uploads its images to through the AWS
// SDK's TransferUtility, kept in memory and served on the stand-in server's port.
package stubs.server;

import com.sun.net.httpserver.Headers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * In-memory S3-style object store with path-style addressing: /bucket/key. Handles PUT (plain
 * or aws-chunked body), GET and HEAD of objects, bucket head, and the
 * multipart calls (initiate, upload part, complete, abort, list parts). Signatures are not checked.
 */
final class ObjectStore {

    static final class Obj {
        final byte[] data;
        final String contentType;
        final String etag;
        final long modified;

        Obj(byte[] data, String contentType, String etag) {
            this.data = data;
            this.contentType = contentType;
            this.etag = etag;
            this.modified = System.currentTimeMillis();
        }
    }

    /** An HTTP answer: status, headers and body. */
    static final class Reply {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body == null ? new byte[0] : body;
            if (contentType != null) headers.put("Content-Type", contentType);
        }

        Reply header(String k, String v) {
            headers.put(k, v);
            return this;
        }
    }

    private static final class Upload {
        final String bucket;
        final String key;
        final String contentType;
        final TreeMap<Integer, byte[]> parts = new TreeMap<>();

        Upload(String bucket, String key, String contentType) {
            this.bucket = bucket;
            this.key = key;
            this.contentType = contentType;
        }
    }

    private static final Pattern BUCKET = Pattern.compile("[a-z0-9][a-z0-9.-]{1,61}[a-z0-9]");
    private static final String NS = " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"";

    private final Map<String, TreeMap<String, Obj>> buckets = new TreeMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();

    synchronized Obj put(String bucket, String key, byte[] data, String contentType) {
        Obj o = new Obj(data, contentType(contentType, key, data), md5Hex(data));
        buckets.computeIfAbsent(bucket, b -> new TreeMap<>()).put(key, o);
        return o;
    }

    synchronized Obj get(String bucket, String key) {
        TreeMap<String, Obj> b = buckets.get(bucket);
        return b == null ? null : b.get(key);
    }

    synchronized boolean hasBucket(String bucket) {
        return buckets.containsKey(bucket);
    }

    /** Whether a request belongs to the object store rather than the REST API. */
    boolean claims(String method, List<String> seg, Map<String, String> q, java.util.Set<String> reserved) {
        if (seg.isEmpty() || reserved.contains(seg.get(0))) return false;
        if (hasBucket(seg.get(0)) || method.equals("PUT")) return true;
        if (method.equals("POST")) return q.containsKey("uploads") || q.containsKey("uploadId");
        return (method.equals("GET") || method.equals("HEAD")) && seg.size() > 1;
    }

    synchronized Reply serve(String method, List<String> seg, Map<String, String> q, Headers h, byte[] body) {
        String bucket = seg.get(0);
        String key = String.join("/", seg.subList(1, seg.size()));
        String resource = "/" + bucket + (key.isEmpty() ? "" : "/" + key);
        if (!BUCKET.matcher(bucket).matches()) {
            return error(400, "InvalidBucketName", "The bucket name is not valid", resource);
        }
        TreeMap<String, Obj> b = buckets.get(bucket);
        // Only HEAD is answered at bucket level; every other method gets 405 here, unlike S3,
        // which creates a bucket on PUT, lists its keys on GET and removes it on DELETE.
        if (key.isEmpty()) {
            switch (method) {
                case "HEAD":
                    return new Reply(b == null ? 404 : 200, null, null);
                default:
                    return error(405, "MethodNotAllowed", "Method not allowed", resource);
            }
        }
        if (q.containsKey("uploads") && method.equals("POST")) {
            String id = UUID.randomUUID().toString().replace("-", "");
            uploads.put(id, new Upload(bucket, key, h.getFirst("Content-Type")));
            return xml(200, "<InitiateMultipartUploadResult" + NS + "><Bucket>" + esc(bucket) + "</Bucket><Key>"
                + esc(key) + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        }
        if (q.containsKey("uploadId")) return multipart(method, q, h, body, bucket, key, resource);
        // A bucket that does not exist shows up as NoSuchKey on GET and HEAD, and a PUT quietly
        // creates it through put, whereas S3 answers NoSuchBucket for a missing bucket.
        Obj o = b == null ? null : b.get(key);
        switch (method) {
            case "PUT": {
                byte[] data;
                try {
                    data = decodeBody(h, body);
                } catch (IllegalArgumentException e) {
                    return error(400, "IncompleteBody", e.getMessage(), resource);
                }
                String md5 = h.getFirst("Content-MD5");
                if (md5 != null && !Arrays.equals(Base64.getDecoder().decode(md5.trim()), md5(data))) {
                    return error(400, "BadDigest", "The Content-MD5 does not match the body", resource);
                }
                Obj stored = put(bucket, key, data, h.getFirst("Content-Type"));
                return new Reply(200, null, null).header("ETag", "\"" + stored.etag + "\"");
            }
            case "GET":
            case "HEAD":
                if (o == null) return error(404, "NoSuchKey", "The specified key does not exist.", resource);
                // Any Range header is ignored and the whole body is always sent, unlike S3, which
                // serves byte ranges; the Accept-Ranges: none header announces this.
                return new Reply(200, o.contentType, o.data).header("ETag", "\"" + o.etag + "\"")
                    .header("Last-Modified", httpDate(o.modified)).header("Accept-Ranges", "none");
            // DELETE of a single object falls through to 405 here, while S3 deletes the object.
            default:
                return error(405, "MethodNotAllowed", "Method not allowed", resource);
        }
    }

    private Reply multipart(String method, Map<String, String> q, Headers h, byte[] body, String bucket, String key,
                            String resource) {
        Upload u = uploads.get(q.get("uploadId"));
        if (u == null || !u.bucket.equals(bucket) || !u.key.equals(key)) {
            return error(404, "NoSuchUpload", "The specified upload does not exist.", resource);
        }
        switch (method) {
            case "PUT": {
                int n;
                try {
                    // Any integer is taken as a part number, including zero and negatives, whereas
                    // S3 accepts only 1 to 10000.
                    n = Integer.parseInt(q.getOrDefault("partNumber", ""));
                } catch (NumberFormatException e) {
                    return error(400, "InvalidArgument", "partNumber is required", resource);
                }
                byte[] data;
                try {
                    data = decodeBody(h, body);
                } catch (IllegalArgumentException e) {
                    return error(400, "IncompleteBody", e.getMessage(), resource);
                }
                u.parts.put(n, data);
                return new Reply(200, null, null).header("ETag", "\"" + md5Hex(data) + "\"");
            }
            case "GET": {
                StringBuilder sb = new StringBuilder("<ListPartsResult" + NS + "><Bucket>" + esc(bucket)
                    + "</Bucket><Key>" + esc(key) + "</Key><UploadId>" + q.get("uploadId") + "</UploadId>");
                for (Map.Entry<Integer, byte[]> p : u.parts.entrySet()) {
                    sb.append("<Part><PartNumber>").append(p.getKey()).append("</PartNumber><ETag>\"")
                        .append(md5Hex(p.getValue())).append("\"</ETag><Size>").append(p.getValue().length)
                        .append("</Size></Part>");
                }
                return xml(200, sb.append("</ListPartsResult>").toString());
            }
            case "DELETE":
                uploads.remove(q.get("uploadId"));
                return new Reply(204, null, null);
            case "POST": {
                // Only the part numbers are read from the completion XML: the ETags it lists are
                // not compared with the stored parts, and S3's 5 MiB minimum size for every part
                // but the last is not enforced.
                Matcher m = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>")
                    .matcher(new String(body, StandardCharsets.UTF_8));
                TreeMap<Integer, byte[]> chosen = new TreeMap<>();
                while (m.find()) {
                    int n = Integer.parseInt(m.group(1));
                    if (!u.parts.containsKey(n)) {
                        return error(400, "InvalidPart", "Part " + n + " was not uploaded", resource);
                    }
                    chosen.put(n, u.parts.get(n));
                }
                // A completion body that names no parts completes with every uploaded part, where
                // S3 rejects such a request as malformed.
                if (chosen.isEmpty()) chosen.putAll(u.parts);
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                ByteArrayOutputStream digests = new ByteArrayOutputStream();
                for (byte[] part : chosen.values()) {
                    all.write(part, 0, part.length);
                    byte[] d = md5(part);
                    digests.write(d, 0, d.length);
                }
                put(bucket, key, all.toByteArray(), u.contentType);
                uploads.remove(q.get("uploadId"));
                String etag = hex(md5(digests.toByteArray())) + "-" + chosen.size();
                return xml(200, "<CompleteMultipartUploadResult" + NS + "><Location>" + esc(resource)
                    + "</Location><Bucket>" + esc(bucket) + "</Bucket><Key>" + esc(key) + "</Key><ETag>\"" + etag
                    + "\"</ETag></CompleteMultipartUploadResult>");
            }
            default:
                return error(405, "MethodNotAllowed", "Method not allowed", resource);
        }
    }

    /** Removes aws-chunked framing when the headers announce it; otherwise returns the body as is. */
    static byte[] decodeBody(Headers h, byte[] body) {
        String sha = h.getFirst("x-amz-content-sha256");
        String enc = h.getFirst("Content-Encoding");
        boolean chunked = (sha != null && sha.startsWith("STREAMING-"))
            || (enc != null && enc.toLowerCase(Locale.ROOT).contains("aws-chunked"));
        if (!chunked) return body;
        byte[] data = decodeAwsChunked(body);
        String decoded = h.getFirst("x-amz-decoded-content-length");
        if (decoded != null && Long.parseLong(decoded.trim()) != data.length) {
            throw new IllegalArgumentException("Decoded length " + data.length + " differs from "
                + "x-amz-decoded-content-length " + decoded.trim());
        }
        return data;
    }

    /** Decodes "hex-size;chunk-signature=...\r\n data \r\n" chunks up to the 0-size chunk. */
    static byte[] decodeAwsChunked(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (true) {
            int eol = indexOf(in, new byte[] {'\r', '\n'}, pos);
            if (eol < 0) throw new IllegalArgumentException("Truncated aws-chunked body");
            String header = new String(in, pos, eol - pos, StandardCharsets.US_ASCII);
            int semi = header.indexOf(';');
            int size;
            try {
                size = Integer.parseInt((semi < 0 ? header : header.substring(0, semi)).trim(), 16);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad chunk header: " + header);
            }
            pos = eol + 2;
            if (size == 0) return out.toByteArray();
            if (size < 0 || pos + size + 2 > in.length || in[pos + size] != '\r' || in[pos + size + 1] != '\n') {
                throw new IllegalArgumentException("Truncated aws-chunked body");
            }
            out.write(in, pos, size);
            pos += size + 2;
        }
    }

    /** A part of a multipart/form-data body. */
    static final class Part {
        String name = "";
        String filename;
        String contentType = "application/octet-stream";
        byte[] data;
    }

    /** The first part with a filename (else the first part) of a multipart/form-data body, or null. */
    static Part firstFilePart(String contentType, byte[] body) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (body == null || !m.find()) return null;
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Part fallback = null;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headerEnd < 0 ? -1 : indexOf(body, next, headerEnd + 4);
            if (end < 0) break;
            Part p = new Part();
            for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-type:")) {
                    p.contentType = line.substring(13).trim();
                } else if (lower.startsWith("content-disposition:")) {
                    Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(line);
                    Matcher nm = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(line);
                    p.filename = fn.find() ? fn.group(1) : null;
                    p.name = nm.find() ? nm.group(1) : "";
                }
            }
            p.data = Arrays.copyOfRange(body, headerEnd + 4, end);
            if (p.filename != null) return p;
            fallback = fallback == null ? p : fallback;
            pos = end + 2;
        }
        return fallback;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /**
     * Unlike S3, which stores the declared Content-Type as sent, a missing, blank or octet-stream
     * type is replaced by a guess from the key's extension and then from the first bytes of the
     * data.
     */
    static String contentType(String declared, String key, byte[] data) {
        if (declared != null && !declared.trim().isEmpty() && !declared.startsWith("application/octet-stream")
            && !declared.startsWith("binary/octet-stream")) {
            return declared;
        }
        String k = key.toLowerCase(Locale.ROOT);
        String[][] byExt = {{".jpg", "image/jpeg"}, {".jpeg", "image/jpeg"}, {".png", "image/png"},
            {".gif", "image/gif"}, {".webp", "image/webp"}, {".mp4", "video/mp4"}, {".json", "application/json"},
            {".txt", "text/plain; charset=utf-8"}};
        for (String[] e : byExt) {
            if (k.endsWith(e[0])) return e[1];
        }
        if (data.length > 3 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8) return "image/jpeg";
        if (data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        }
        if (data.length > 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') return "image/gif";
        if (data.length > 12 && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P') {
            return "image/webp";
        }
        return "application/octet-stream";
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Hex(byte[] data) {
        return hex(md5(data));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String httpDate(long millis) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return f.format(new java.util.Date(millis));
    }

    static Reply xml(int status, String body) {
        return new Reply(status, "application/xml",
            ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    static Reply error(int status, String code, String message, String resource) {
        return xml(status, "<Error><Code>" + code + "</Code><Message>" + esc(message) + "</Message><Resource>"
            + esc(resource) + "</Resource><RequestId>" + UUID.randomUUID().toString().substring(0, 16)
            + "</RequestId></Error>");
    }

    /** A small solid-colour PNG, used for the seeded service, ad and university images. */
    static byte[] png(int width, int height, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int shade = (x + y) * 40 / (width + height);
                raw.write(Math.max(0, ((rgb >> 16) & 0xff) - shade));
                raw.write(Math.max(0, ((rgb >> 8) & 0xff) - shade));
                raw.write(Math.max(0, (rgb & 0xff) - shade));
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            raw.writeTo(z);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        byte[] ihdr = {(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
            (byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        int n = data.length;
        out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(data, 0, n);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c}, 0, 4);
    }
}
