/*
 * Declares read access to decoded codec data: Integer and Long lookups by dsName and key, record
 * output through a WriteCallback, and sessions per language; every call may throw CodecException.
 */
package app.codec;

import app.codecoptions.SessionOptions;
import app.codecoptions.WriteCallback;

/**
 * The Interface CodecReader.
 */
public interface CodecReader extends Cloneable {

    public Integer queryInt(String dsName, String key) throws CodecException;

    public Long queryLong(String dsName, String key) throws CodecException;

    public void writeRecord(String dsName, String key, String language, String statKey, WriteCallback writer)
            throws CodecException;

    public CodecSession openSession(String dsName, String language, SessionOptions opts)
            throws CodecException;

}
