/*
 * Keeps a map from string keys to preference values in memory and mirrors it to one JSON file per
 * subclass. The constructor loads the file once, so later edits to the file on disk are not seen
 * by a running handler. Reads copy the map under the read lock, and update changes the live map
 * and rewrites the whole file under the write lock.
 */
package com.brinorix.sca.scar.server.preference.handler;

import com.brinorix.sca.scar.server.autoconfiguration.component.application.SCArApplication;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class PreferencesStorageHandler<T> {

    /**
     * Directory shared by every subclass: the value from SCArApplication.defaultResourceLocation
     * with a preferences folder appended.
     */
    private static final Path PREFS_PATH = Paths.get(SCArApplication.defaultResourceLocation(Path::toString), "preferences");

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    private Map<String,T> preferences;


    private final Path filePath;
    private final ObjectMapper objectMapper;
    /**
     * A Map<String,T> type, so Jackson builds values of the subclass's type; for review steps this
     * is Map<String,List<ReviewStep>>.
     */
    private final JavaType mapType;

    public PreferencesStorageHandler(String fileName, ObjectMapper objectMapper, JavaType valueType) {
        this.filePath = PREFS_PATH.resolve(Path.of(fileName));
        this.objectMapper = objectMapper;
        this.mapType = buildMapType(valueType);
        this.loadPreferences();
    }

    private JavaType buildMapType(JavaType valueType) {
        TypeFactory f = objectMapper.getTypeFactory();
        return f.constructMapType(Map.class, f.constructType(String.class), valueType);
    }

    /**
     * The read lock is held while copying the map, so callers read a snapshot rather than the live
     * map.
     */
    private Map<String,T> getPreferences() {
        readLock.lock();
        try {
            // Only the map is copied. Its values are the same objects the live map holds, so
            // changing a returned value changes stored state.
            return new HashMap<>(this.preferences);
        } finally {
            readLock.unlock();
        }
    }

    protected int count() { return getPreferences().size(); }

    protected Collection<T> findAll() {
        return getPreferences().values();
    }

    protected Optional<T> findByKey(String key) {
        return Optional.ofNullable(getPreferences().get(key));
    }

    protected void update(String key, T preferences) {
        writeLock.lock();
        try {
            // The entry enters the live map before the write, and the entire map is serialized,
            // not just this key.
            this.preferences.put(key, preferences);
            // Needed on the first save, because loading accepts a missing file and never creates
            // the directory.
            Files.createDirectories(PREFS_PATH);
            objectMapper.writeValue(filePath.toFile(), this.preferences);
        } catch (IOException e) {
            // The IOException is only printed, so callers see no failure while the in-memory map
            // keeps the new entry.
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
    }

    private void loadPreferences() {
        writeLock.lock();
        try {
            if (Files.exists(filePath)) {
                byte[] jsonData = Files.readAllBytes(filePath);
                this.preferences = objectMapper.readValue(jsonData, mapType);
            } else {
                this.preferences = new HashMap<>();
            }
        } catch (Throwable t) {
            // Any read or parse failure is only printed, leaving the map empty.
            t.printStackTrace();
            this.preferences = new HashMap<>();
        } finally {
            writeLock.unlock();
        }
    }
}
