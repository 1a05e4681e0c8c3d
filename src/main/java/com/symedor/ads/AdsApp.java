/*
 * Immutable holder for one advertised app, built from the ads server's JSON response and sent
 * whole as a Serializable extra in a broadcast.
 */
package com.symedor.ads;

import java.io.Serializable;
import java.math.BigDecimal;

public class AdsApp implements Serializable {

    private String name;

    private String description;

    /**
     * Parsed from a JSON string such as "1.50", so decimal amounts keep their exact value.
     */
    private BigDecimal cost;

    private String icon;

    /**
     * Название пакета установочного apk
     */
    private String pack;

    private String url;

    /**
     * Stores the six values as given, with no null checks or validation.
     */
    public AdsApp(String name, String description, BigDecimal cost, String icon,
                  String pack, String url) {
        this.name = name;
        this.description = description;
        this.cost = cost;
        this.icon = icon;
        this.pack = pack;
        this.url = url;
    }

    /**
     * Used only for logging; nothing parses this text back.
     */
    @Override
    public String toString() {
        return "AdsApp{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", cost=" + cost +
                ", icon='" + icon + '\'' +
                ", pack='" + pack + '\'' +
                ", url='" + url + '\'' +
                '}';
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public BigDecimal getCost() {
        return cost;
    }

    public String getIcon() {
        return icon;
    }

    public String getPack() {
        return pack;
    }
}
