/*
 * Mutable bean holding four YN flags and a remaining-day count, each with a plain getter and
 * setter. The YN fields start null and remainDay starts at 0, so a null flag is distinct from any
 * YN value and means it was never set. toString prints all five fields and lists regNextYn before
 * remainDay.
 */
package com.brareno.core.internal.model;

import com.brareno.network.api.model.YN;

import java.io.Serializable;

public class PersonCert implements Serializable {
    // 등록여부
    private YN regYn = null;

    // 다음 등록주기 시작일까지 남은 일수
    private int remainDay = 0;

    // 등록주기 시작 여부
    private YN regNextYn = null;

    // CI값 존재 여부
    private YN ciYn = null;

    // 회색지대값
    private YN grayYn = null;

    public YN getRegYn() {
        return regYn;
    }

    public void setRegYn(YN regYn) {
        this.regYn = regYn;
    }

    public YN getRegNextYn() {
        return regNextYn;
    }

    public void setRegNextYn(YN regNextYn) {
        this.regNextYn = regNextYn;
    }

    /**
     * Returns 0 both when the value was never set and when it was set to 0, and a negative value
     * is stored as given.
     */
    public int getRemainDay() {
        return remainDay;
    }

    public void setRemainDay(int remainDay) {
        this.remainDay = remainDay;
    }

    public YN getCiYn() {
        return ciYn;
    }

    public void setCiYn(YN ciYn) {
        this.ciYn = ciYn;
    }

    public YN getGrayYn() {
        return grayYn;
    }

    public void setGrayYn(YN grayYn) {
        this.grayYn = grayYn;
    }

    @Override
    public String toString() {
        return "PersonCert{" +
                "regYn=" + regYn +
                ", regNextYn=" + regNextYn +
                ", remainDay=" + remainDay +
                ", ciYn=" + ciYn +
                ", grayYn=" + grayYn +
                '}';
    }

}
