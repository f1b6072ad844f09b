package com.soltelio.goodtaste.com.spinneys.Models;

import android.os.Parcel;
import android.os.Parcelable;

/** A user whose login waits for the second factor: the email and phone the code goes to. */
public class UnverifiedUser implements Parcelable {
    /**
     * Final, so a user never changes once made. Either value may be null, since Parcel.writeString
     * accepts null.
     */
    private final String email;
    private final String phone;

    public UnverifiedUser(String email, String phone) {
        this.email = email;
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order createFromParcel reads them: email, then phone. Change both
        // together.
        dest.writeString(email);
        dest.writeString(phone);
    }

    public static final Creator<UnverifiedUser> CREATOR = new Creator<UnverifiedUser>() {
        @Override
        public UnverifiedUser createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString is the email.
            return new UnverifiedUser(in.readString(), in.readString());
        }

        @Override
        public UnverifiedUser[] newArray(int size) {
            return new UnverifiedUser[size];
        }
    };
}
