package com.brinorix.sca.scar.server.analyzer.tools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;

public class FileParsingTool {        
        
    private static final Pattern CLEAN_TEXT = Pattern.compile("\"|'|\\+|(\\*[/)]|-->)");    
        
    public static ParsedFileData parseFile(File file) throws IOException {
        ParsedFileData result = new ParsedFileData();
        try (InputStream inputStream = FileUtils.openInputStream(file)){
            // Buffering the bytes lets both passes start from the beginning, since a file stream
            // can be consumed only once.
            ByteArrayOutputStream baos = getDublicableInputStream(inputStream);
            getHashData(new ByteArrayInputStream(baos.toByteArray()), result);
            extractCopyrights(new ByteArrayInputStream(baos.toByteArray()), result);
        } catch (NoSuchAlgorithmException ignored) {}
        return result;
    }    
    
    public static String cleanCopyright(String input) {
        return input.replaceAll("(?i)copyright|\\([cC©]\\)|©", "").replaceAll("\\s{2,}", " ").trim();
    }    
        
    private static ByteArrayOutputStream getDublicableInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        int len;
        while ((len = inputStream.read(buffer)) > -1) {
            baos.write(buffer, 0, len);
        }
        baos.flush();
        inputStream.close();
        return baos;
    }
    
    private static void getHashData(InputStream inputStream, ParsedFileData result) throws NoSuchAlgorithmException, IOException {
        MessageDigest digestSha1 = MessageDigest.getInstance("SHA-1");
        MessageDigest digestSha256 = MessageDigest.getInstance("SHA-256");
        MessageDigest digestMd5 = MessageDigest.getInstance("MD5");

        byte[] buffer = new byte[1048576];
        int length;
        while ((length  = inputStream.read(buffer)) != -1) {
            digestSha1.update(buffer, 0, length);
            digestSha256.update(buffer, 0, length);
            digestMd5.update(buffer, 0, length);
        }
        
        result.setSha1(new String(Hex.encodeHex(digestSha1.digest())));
        result.setSha256(new String(Hex.encodeHex(digestSha256.digest())));
        result.setMd5(new String(Hex.encodeHex(digestMd5.digest())));        
    }
    
    private static void extractCopyrights(InputStream inputstream, ParsedFileData result) {
        Set<String> res = new LinkedHashSet<>();
        try (BufferedReader buffer = new BufferedReader(new InputStreamReader(inputstream))){                        
            res = buffer            
                    .lines()
                    .filter(l -> l.length() > 15 && l.length() < 200)
                    .filter(l -> l.matches(".*((?i)copyright)\\s+" + 
                            "(((\\([cC©]\\))|©)\\s+)?" +
                            "(((\\d{4}(\\s|,|-))|(\\w{2,}.*\\d{4})).*)"))
                    .map(FileParsingTool::cleanText)
                    .filter(Objects::nonNull)
                    .map(FileParsingTool::cleanCopyright)
                    .map(FileParsingTool::cutText)
                    .collect(Collectors.toSet());
        } catch (IOException ignored) {}
        if (!res.isEmpty()) {
            result.setCopyrights(String.join("\n", res));
        }        
    }
    
    private static String cleanText(String text) {
        String s = CLEAN_TEXT.matcher(text).replaceAll("");
        return (s.isEmpty() || !s.toLowerCase().contains("copyright")) ? 
                null :
                s.substring(s.toLowerCase().indexOf("copyright")).trim();
    }
    
    private static String cutText(String text) {
        // A notice of 128 or more characters keeps only its first 127 characters before trimming.
        return text.length() < 128 ? text.trim() : text.substring(0, 127).trim();
    }        
    
}
