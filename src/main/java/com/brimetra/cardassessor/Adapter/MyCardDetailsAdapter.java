/*
 * Gson adapter that turns a card-details request into a JSON object and leaves out every field
 * without a value. Year is written only when above zero, text fields only when not null and not
 * empty, and playerNames only when the list has entries. If nothing qualifies, the result is {}.
 * read always returns null, so the adapter only converts objects to JSON.
 */
package com.brimetra.cardassessor.Adapter;

import android.text.TextUtils;

import com.brimetra.cardassessor.Model.RequestModel.SubmitCardDetailsRequestInfo;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Custom type adapter to avoid sending empty string or empty array to backend
 */

public class MyCardDetailsAdapter extends TypeAdapter<SubmitCardDetailsRequestInfo>
{
    @Override
    public void write(JsonWriter out, SubmitCardDetailsRequestInfo info) throws IOException
    {
        out.beginObject();
        // A year of 0 or below counts as unset and drops the key, so the JSON never carries 0.
        if(info.year > 0)
        {
            out.name("year");
            out.value(info.year);
        }
        if(!TextUtils.isEmpty(info.brand))
        {
            out.name("brand");
            out.value(info.brand);
        }
        if(!TextUtils.isEmpty(info.cardNumber))
        {
            out.name("cardNumber");
            out.value(info.cardNumber);
        }
        // playerNames must be non-null because size() is called on it directly. When it is
        // non-empty, each name is written as it stands, so a null entry becomes a JSON null inside
        // the array.
        if(info.playerNames.size() > 0)
        {
            out.name("playerNames");
            out.beginArray();
            for(String playerName: info.playerNames)
            {
                out.value(playerName);
            }
            out.endArray();
        }
        if(!TextUtils.isEmpty(info.serialNo))
        {
            out.name("serialNo");
            out.value(info.serialNo);
        }
        if(!TextUtils.isEmpty(info.modelNo))
        {
            out.name("modelNo");
            out.value(info.modelNo);
        }
        if(!TextUtils.isEmpty(info.cardType))
        {
            out.name("cardType");
            out.value(info.cardType);
        }
        out.endObject();
    }

    @Override
    public SubmitCardDetailsRequestInfo read(JsonReader in) throws IOException
    {
        // Parsing JSON with this adapter always gives null.
        return null;
    }
}
