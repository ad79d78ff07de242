package fr.raldario.thuit.infpat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The pre-registration carried by a drive-through QR code (SLCINFPATDRV), read by Jackson: the
 * patient's identity and the LOINC codes of the exams asked for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FastCovid {

    public String nom;
    public String prenom;
    public String sexe;
    /**
     * Birth date, yyyyMMdd.
     */
    public String ddn;
    public List<String> exm = new ArrayList<>();

    public List<String> getExm() {
        return exm;
    }
}
