package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The input of one loader: its id and its request.
 */
public class AsyncInputOperations implements Parcelable {

    private final int id;
    private final QuestionRequestObject request;

    public AsyncInputOperations(int id, QuestionRequestObject request) {
        this.id = id;
        this.request = request;
    }

    public QuestionRequestObject getRequest() {
        return request;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeParcelable(request, flags);
    }

    public static final Creator<AsyncInputOperations> CREATOR = new Creator<AsyncInputOperations>() {
        @Override
        public AsyncInputOperations createFromParcel(Parcel in) {
            return new AsyncInputOperations(in.readInt(), in.readParcelable(QuestionRequestObject.class.getClassLoader()));
        }

        @Override
        public AsyncInputOperations[] newArray(int size) {
            return new AsyncInputOperations[size];
        }
    };
}
