package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Either a query on the local database or the values of a question to post.
 */
public class QuestionRequestObject implements Parcelable {

    private final String sql;
    private final List<ParcelableNameValuePair> params;
    private final boolean query;

    public QuestionRequestObject(String sql) {
        this.sql = sql;
        this.params = new ArrayList<>();
        this.query = true;
    }

    public QuestionRequestObject(List<ParcelableNameValuePair> params, boolean query) {
        this.sql = null;
        this.params = params;
        this.query = query;
    }

    public String getSql() {
        return sql;
    }

    public List<ParcelableNameValuePair> getParams() {
        return params;
    }

    public boolean isQuery() {
        return query;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sql);
        dest.writeTypedList(params);
        dest.writeInt(query ? 1 : 0);
    }

    private QuestionRequestObject(Parcel in) {
        sql = in.readString();
        params = in.createTypedArrayList(ParcelableNameValuePair.CREATOR);
        query = in.readInt() == 1;
    }

    public static final Creator<QuestionRequestObject> CREATOR = new Creator<QuestionRequestObject>() {
        @Override
        public QuestionRequestObject createFromParcel(Parcel in) {
            return new QuestionRequestObject(in);
        }

        @Override
        public QuestionRequestObject[] newArray(int size) {
            return new QuestionRequestObject[size];
        }
    };
}
