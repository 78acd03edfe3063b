/*
 * Plain holder for one priced service entry: a goods id, a service name and two int prices,
 * original and custom, with no logic linking them.
 */
package com.garlalin.doctor.bean;

public class PatientServicePriceProductInfo {
    private int goods_id;
    private String service_name;
    /**
     * Both prices are plain ints; this class does no conversion or comparison between them.
     */
    private int original_price;
    private int custom_price;

    public int getGoods_id() {
        return goods_id;
    }

    public void setGoods_id(int goods_id) {
        this.goods_id = goods_id;
    }

    public String getService_name() {
        return service_name;
    }

    public void setService_name(String service_name) {
        this.service_name = service_name;
    }

    public int getOriginal_price() {
        return original_price;
    }

    public void setOriginal_price(int original_price) {
        this.original_price = original_price;
    }

    public int getCustom_price() {
        return custom_price;
    }

    public void setCustom_price(int custom_price) {
        this.custom_price = custom_price;
    }
}
