/*
 * Stores any Serializable entity field in a greenDAO string column. It Java-serializes the value
 * and Base64-encodes the bytes on write, and reverses both steps on read. Null maps to null in
 * both directions. Serialization and decoding failures are caught, printed and turned into a null
 * result, so a bad stored value reads back as null rather than throwing.
 */
package app.db;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * @desc : greendaoSerializable类型字段转换自定义类
 */

public class SerializableConverter<T> implements PropertyConverter<T, String> {

    public static <T> String serialize(T foo) {

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ObjectOutputStream oo;
        try {
            oo = new ObjectOutputStream(bo);
            oo.writeObject(foo);
            // Base64 output is plain ASCII, so building the String with the default charset does
            // not alter it; DEFAULT also adds line breaks, which decode accepts.
            return new String(Base64.encode(bo.toByteArray(), Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final T deserialize(String str) {

        if(str == null) {
            return null;
        }

        // Decoding uses the same DEFAULT flags as encoding, so the line breaks inserted by
        // serialize are skipped.
        byte[] buf = Base64.decode(str.getBytes(), Base64.DEFAULT);
        ByteArrayInputStream bi = new ByteArrayInputStream(buf);
        T t = null;
        try {
            ObjectInputStream oi = new ObjectInputStream(bi);
            // The cast is unchecked, so a stored object of another class fails only where the
            // caller uses it as T.
            t = (T) oi.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    @Override
    public T convertToEntityProperty(String databaseValue) {
        return databaseValue == null ?  null : deserialize(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(T entityProperty) {
        return entityProperty == null ? null : serialize(entityProperty);
    }
}
