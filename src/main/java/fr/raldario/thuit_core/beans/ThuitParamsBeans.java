/*
 * Holds the laboratory's parameters of the application as one read-only bean: content strings,
 * flags, int settings, id lists and the barcode types, along with the nested Arianext and
 * PrescriptionFilter choices. The lists start empty, so a bean built without them gives empty
 * lists rather than null. Each list getter returns the bean's own list, not a copy.
 */
package fr.raldario.thuit_core.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The laboratory's parameters of the application.
 */
public class ThuitParamsBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private String qrcodeLaboratoryContent;
    private String ipeBarcodeLaboratoryContent;
    /**
     * Boxed, so null is a third state besides true and false, and unboxing a null value throws a
     * NullPointerException.
     */
    private Boolean qrcodePatientLbrtr;
    private List<String> covidLoincList = new ArrayList<>();
    /**
     * An int, so it reads 0 when it is never set.
     */
    private int sectionInput;
    private int appointmentControl;
    private List<Long> appointmentDocumentTypeIdList = new ArrayList<>();
    private boolean coursierActive;
    private Arianext welnolin;
    private PrescriptionFilter prescriptionFilter;
    private List<BarCodeParamBeans> barCodeParamList = new ArrayList<>();

    public String getQrcodeLaboratoryContent() {
        return qrcodeLaboratoryContent;
    }

    public String getIpeBarcodeLaboratoryContent() {
        return ipeBarcodeLaboratoryContent;
    }

    public Boolean getQrcodePatientLbrtr() {
        return qrcodePatientLbrtr;
    }

    public List<String> getCovidLoincList() {
        return covidLoincList;
    }

    public int getSectionInput() {
        return sectionInput;
    }

    public int getAppointmentControl() {
        return appointmentControl;
    }

    public List<Long> getAppointmentDocumentTypeIdList() {
        return appointmentDocumentTypeIdList;
    }

    public boolean isCoursierActive() {
        return coursierActive;
    }

    public Arianext getWelnolin() {
        return welnolin;
    }

    public PrescriptionFilter getPrescriptionFilter() {
        return prescriptionFilter;
    }

    /**
     * @return the types of the sample barcodes each record takes at its clinic step
     */
    public List<BarCodeParamBeans> getBarCodeParamList() {
        // This is the bean's own list, not a copy, so a caller that changes it also changes these
        // parameters.
        return barCodeParamList;
    }

    /**
     * Whether an identity card scanned with the ID check becomes an attachment.
     */
    public enum Arianext {
        NO, YES, YES_PJ
    }

    /**
     * The filter applied to prescription pictures.
     */
    public enum PrescriptionFilter {
        ORIGINAL, BLACK_WHITE, GREYSCALE
    }
}
