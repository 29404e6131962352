package com.cynenix.mirhythm.greendao;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Property;

@Entity
public class Account {
    @Id(autoincrement = true)
    private Long id;

    @Property(nameInDb = "mAccountName")
    private String mAccountName;     //手机号码

    @Property(nameInDb = "mAccountPhoneCountry")
    private String mAccountPhoneCountry; // 手机国别区号

    @Property(nameInDb = "mAccountPSW")
    private String mAccountPSW;
  
    @Generated(hash = 1160671852)
    public Account() {
    }

    public Account(Long id) {
        this.id = id;
    }

    @Generated(hash = 705174957)
    public Account(Long id, String mAccountName, String mAccountPhoneCountry,
            String mAccountPSW) {
        this.id = id;
        this.mAccountName = mAccountName;
        this.mAccountPhoneCountry = mAccountPhoneCountry;
        this.mAccountPSW = mAccountPSW;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMAccountName() {
        return mAccountName;
    }

    public void setMAccountName(String mAccountName) {
        this.mAccountName = mAccountName;
    }

    public String getMAccountPhoneCountry() {
        return mAccountPhoneCountry;
    }

    public void setMAccountPhoneCountry(String mAccountPhoneCountry) {
        this.mAccountPhoneCountry = mAccountPhoneCountry;
    }

    public String getMAccountPSW() {
        return mAccountPSW;
    }

    public void setMAccountPSW(String mAccountPSW) {
        this.mAccountPSW = mAccountPSW;
    }

}
