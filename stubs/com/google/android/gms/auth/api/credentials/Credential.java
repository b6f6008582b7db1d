// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.credentials): a saved sign-in credential.
package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Credential implements Parcelable {
    private final String id;
    private final String name;
    private final String password;
    /**
     * Stays empty in this stub, because nothing here adds to it, and it is not parcelled. Play
     * services fills it from a hint's ID tokens.
     */
    private final List<IdToken> idTokens = new ArrayList<>();

    Credential(String id, String name, String password) {
        this.id = id;
        this.name = name;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public List<IdToken> getIdTokens() {
        return idTokens;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(password);
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel source) {
            return new Credential(source.readString(), source.readString(), source.readString());
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };

    public static final class Builder {
        private final String id;
        private String password;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Credential build() {
            // Name is always null here, because this builder lacks the setName that Play services'
            // builder has.
            return new Credential(id, null, password);
        }
    }
}
