/*
 * The one Gson that reads and writes the model's records, the API views and the outbox, with
 * LocalDate and YearMonth as ISO text (2024-03-31, 2024-03).
 */
package com.raltalia.nachkalkulation.core.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.function.Function;

/** JSON as the app and the service exchange it. */
public final class Json {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(LocalDate.class, iso(LocalDate::parse))
            .registerTypeAdapter(YearMonth.class, iso(YearMonth::parse))
            .create();

    private Json() {
    }

    public static Gson gson() {
        return GSON;
    }

    /** Writes a value with toString and reads it back with the given parser; null stays null. */
    private static <T> TypeAdapter<T> iso(Function<String, T> parse) {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                out.value(value.toString());
            }

            @Override
            public T read(JsonReader in) throws IOException {
                return parse.apply(in.nextString());
            }
        }.nullSafe();
    }
}
