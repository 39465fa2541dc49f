package com.octo.android.robospice.persistence.springandroid.json.jackson;

// Stand-in for RoboSpice's Spring extension (robospice-spring-android, not served by any registry),
// written from the project's calls: a cache persister factory for any class, added to a
// CacheManager, that keeps each cached result as a JSON file in the cache folder of the served
// robospice-cache (InFileObjectPersisterFactory). The JSON is written and read with Jackson 2, the
// library the project's models are annotated for.

import android.app.Application;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.persistence.file.InFileObjectPersister;
import com.octo.android.robospice.persistence.file.InFileObjectPersisterFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class JacksonObjectPersisterFactory extends InFileObjectPersisterFactory {

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public JacksonObjectPersisterFactory(Application application) throws CacheCreationException {
        super(application);
    }

    @Override
    public <T> InFileObjectPersister<T> createInFileObjectPersister(Class<T> clazz, File cacheFolder)
            throws CacheCreationException {
        return new JsonFilePersister<T>(getApplication(), clazz, cacheFolder);
    }

    private class JsonFilePersister<T> extends InFileObjectPersister<T> {

        JsonFilePersister(Application application, Class<T> clazz, File cacheFolder) throws CacheCreationException {
            super(application, clazz, cacheFolder);
        }

        @Override
        protected T readCacheDataFromFile(File file) throws CacheLoadingException {
            try {
                return mapper.readValue(file, getHandledClass());
            } catch (FileNotFoundException e) {
                // removed between the existence check and the read: not in cache
                return null;
            } catch (IOException e) {
                throw new CacheLoadingException(e);
            }
        }

        @Override
        public T saveDataToCacheAndReturnData(T data, Object cacheKey) throws CacheSavingException {
            try {
                mapper.writeValue(getCacheFile(cacheKey), data);
                return data;
            } catch (IOException e) {
                throw new CacheSavingException(e);
            }
        }
    }
}
