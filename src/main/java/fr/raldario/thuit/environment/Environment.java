/*
 * Holds the app's runtime settings on top of AbstractEnvironment. Version, URL, credential and API
 * values are public statics, while the laboratory, default care establishment and office are per
 * instance. setLabo derives the client key passed to setClient, and getUrl chooses between the
 * stored laboratory address and the inherited template. getLaboratoryPerformerPK reads the office
 * first and falls back to the logged-in sampler.
 */
package fr.raldario.thuit.environment;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.environment.AbstractEnvironment;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;

import java.util.regex.Pattern;

public class Environment extends AbstractEnvironment {

    public static boolean DEBUG;

    public static String VERSION_NAME;
    public static int VERSION_CODE;
    public static String VERSION_DISPLAY;

    public static String URL;

    public static String LABORATORY;

    public static Long ROOT_APPLICATION           = -264L;

    public static String LOGIN;
    public static String PASSWORD;

    public static String API_VERSION =  "6.0";

    /**
     * Built once at class initialization as "/cxf/6.0/"; assigning API_VERSION later does not
     * rebuild API.
     */
    public static String API = "/cxf/"+API_VERSION+"/";

    private String mLabo;
    private EnterpriseBeans mEstablishmentCareDefault;
    private EstablishmentSampleBeans mOffice;

    public String getLabo() {
        return mLabo;
    }

    public void setLabo(String labo) {
        this.mLabo = labo;
        if(labo.contains(".")){
            labo = labo.split(Pattern.quote("."))[0];
            if(labo.startsWith("http://")) labo = labo.replaceFirst(Pattern.quote("http://"),"");
            else if(labo.startsWith("https://")) labo = labo.replaceFirst(Pattern.quote("https://"),"");
        }
        setClient(labo);
    }

    @Override
    public String getUrl() {
        if(mLabo.contains(".")) {
            if(!mLabo.startsWith("http://") && !mLabo.startsWith("https://")) {
                return "https://" + mLabo;
            } else {
                return mLabo;
            }
        }
        return String.format(mUrl, mClient);
    }

    public String getEmergencyPhone() {
        if(mEstablishmentCareDefault == null) return null;
        return mEstablishmentCareDefault.getTel();
    }


    public SamplerBeans getSampler() {
        if (getUser() instanceof SamplerBeans) {
            return (SamplerBeans) this.getUser();
        }
        return null;
    }
    public void setSampler(SamplerBeans sampler) {
        this.setUser(sampler);
    }
    public EnterpriseBeans getEstablishmentCareDefault() {
        return mEstablishmentCareDefault;
    }

    public void setEstablishmentCareDefault(EnterpriseBeans mEstablishmentCareDefault) {
        this.mEstablishmentCareDefault = mEstablishmentCareDefault;
    }

    public EstablishmentSampleBeans getOffice() {
        return mOffice;
    }

    public void setOffice(EstablishmentSampleBeans mOffice) {
        this.mOffice = mOffice;
    }

    @Override
    public ThuitParamsBeans getParams() {
        // Assumes the base params object is a ThuitParamsBeans; any other type fails with a
        // ClassCastException.
        return (ThuitParamsBeans)super.getParams();
    }

    public String getLaboratoryPerformerPK() {
        if(mOffice != null) {
            return mOffice.getLaboratoryPerformerId().toString();
        } else {
            // Without an office, the user must be a SamplerBeans, because getSampler returns null
            // otherwise.
            return getSampler().getLaboratoryPerformerPK();
        }
    }
}
