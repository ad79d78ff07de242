/*
 * Exercises the SQL DAOs on the Robolectric database, passing a null environment throughout. Each
 * test first saves rows with save or saveByServerPK, then checks the queries against them. The
 * queries cover appointments filtered by sampler, office, day and sections, and their order. They
 * also cover lookups by device result, QR origin and barcode; analyses and tubes by LOINC code,
 * platform and form; and patients updated in place by external key. The rest covers renewable
 * prescriptions, enterprises reached through a user's keys, and catalogue types by id list.
 */
package fr.raldario.thuit_core.dao;

import static fr.raldario.core.TestServer.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.sql.UserDaoImpl;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.slc_med_core.dao.sql.PatientDaoImpl;
import fr.raldario.slc_med_core.dao.sql.TubeDaoImpl;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.beans.SamplerEstablishmentBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.BarCodeDaoImpl;
import fr.raldario.thuit_core.dao.sql.DmdivResultDaoImpl;
import fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl;
import fr.raldario.thuit_core.dao.sql.PrescriptionDaoImpl;
import fr.raldario.thuit_core.dao.sql.SamplerEstablishmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.ThuitCatalogDaoImpl;
import fr.raldario.thuit_core.dao.sql.ThuitEnterpriseDaoImpl;

@RunWith(RobolectricTestRunner.class)
public class DomainSqlDaoTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Today's date with the hour set to pHour, then shifted by pDays; minutes and seconds are kept
     * from now. For example, today(10, -1) is yesterday at 10 o'clock and the current minute.
     */
    private static long today(int pHour, int pDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, pHour);
        calendar.add(Calendar.DAY_OF_MONTH, pDays);
        return calendar.getTimeInMillis();
    }

    /**
     * String.format fills the %d placeholders with the given epoch milliseconds before the JSON is
     * parsed.
     */
    private static AppointmentBeans appointment(String pJson, Object... pArgs) throws Exception {
        return bean(String.format(pJson, pArgs), AppointmentBeans.class);
    }

    /**
     * Keeps list order, so the assertions check the order the DAO returns as well as its contents.
     */
    private static List<String> pks(List<AppointmentBeans> pAppointments) {
        List<String> pks = new ArrayList<>();
        for (AppointmentBeans appointment : pAppointments) {
            pks.add(appointment.getServerPK());
        }
        return pks;
    }

    @Test
    public void appointmentsBySamplerSectionDateDeviceResultAndQrcode() throws Exception {
        AppointmentDaoImpl dao = new AppointmentDaoImpl(mContext);
        dao.save(null, appointment("{'serverPK':'a1','samplerPK':'S1','officePK':'O1','date':%d,'section':'TODO_SAMPLER'}", today(10, 0)));
        dao.save(null, appointment("{'serverPK':'a2','samplerPK':'S1','officePK':'O1','date':%d,'section':'WAITING_SAMPLE','dateSample':%d}",
                today(14, 0), today(9, 0)));
        AppointmentBeans a3 = dao.save(null, appointment("{'serverPK':'a3','samplerPK':'S1','officePK':'O1','date':%d,'section':'SAMPLE',"
                + "'over':true,'status':'UNSYNCHRONIZED','dateSample':%d,'qrcodeOrigin':'SLCINFPAT:VS:1;','patient':{'name':'DUPONT'},"
                + "'dmdivResultList':[{'dmdivId':-70113,'productExternalPk':'K1','resultValue1':'12'}],"
                + "'barcodeList':[{'typePK':'B','number':'123'}]}", today(10, -1), today(11, -1)));
        dao.save(null, appointment("{'serverPK':'a4','samplerPK':'S1','officePK':'O2','date':%d,'section':'SAMPLE','over':true,'status':'SYNCHRONIZED'}",
                today(10, 0)));

        AppointmentDaoImpl.AppointmentFilter filter = new AppointmentDaoImpl.AppointmentFilter();
        // The empty filter with office O1 and today's date leaves out a3 (yesterday) and a4 (O2);
        // a1 at 10h comes before a2 at 14h.
        assertEquals(Arrays.asList("a1", "a2"), pks(dao.findBySampler(null, "S1", "O1", new Date(), filter)));
        filter.sections.add(AppointmentBeans.Section.WAITING_SAMPLE);
        // Adding a section restricts the result to it.
        assertEquals(Collections.singletonList("a2"), pks(dao.findBySampler(null, "S1", "O1", new Date(), filter)));
        filter.sections.add(AppointmentBeans.Section.SAMPLE);
        // With no office or day, and sections WAITING_SAMPLE and SAMPLE, a1 drops out; the rest
        // come in date order: a3 yesterday, a4 today at 10h, a2 at 14h.
        assertEquals(Arrays.asList("a3", "a4", "a2"), pks(dao.findBySampler(null, "S1", null, filter)));
        assertTrue(dao.findBySampler(null, "S2", null, filter).isEmpty());
        // Only a3 was saved as UNSYNCHRONIZED; a4 is SYNCHRONIZED and a1 and a2 have no status.
        assertEquals(Collections.singletonList("a3"), pks(dao.findNotSync(null)));
        // With a limit of 1 only a2 comes back; it is also the latest-dated of the sampler's four.
        assertEquals(Collections.singletonList("a2"), pks(dao.findLast(null, "S1", 1)));

        // The nested patient was saved with the appointment and is read back with it.
        assertEquals("DUPONT", dao.find(null, a3.getPK()).getPatient().getName());
        // The device id and product key together find the appointment; the same id with K2 finds
        // none.
        assertEquals("a3", dao.findByDmdivResult(null, -70113L, "K1").getServerPK());
        assertNull(dao.findByDmdivResult(null, -70113L, "K2"));
        // The result also sits in its own table, readable through DmdivResultDaoImpl.
        assertEquals("12", new DmdivResultDaoImpl(mContext).find(null, -70113L, "K1").getResultValue1());
        // The qrcodeOrigin string is the key findByFastcovidHash matches on, exactly.
        assertEquals("a3", dao.findByFastcovidHash(null, "SLCINFPAT:VS:1;").getServerPK());
        assertNull(dao.findByFastcovidHash(null, "SLCINFPAT:VS:2;"));

        BarCodeDaoImpl barCodeDao = new BarCodeDaoImpl(mContext);
        // Counted by number and type, so the same number under type C gives 0.
        assertEquals(1, barCodeDao.count(null, "123", "B"));
        assertEquals(0, barCodeDao.count(null, "123", "C"));
        // Saving again replaces the appointment's row and its barcodes
        a3.getBarcodeList().clear();
        a3.setStatus(AppointmentBeans.Status.SYNCHRONIZED);
        // The update runs with the barcodes cleared and the status set to SYNCHRONIZED, which the
        // next two checks rely on.
        dao.update(null, a3);
        assertEquals(0, barCodeDao.count(null, "123", "B"));
        assertTrue(dao.findNotSync(null).isEmpty());
    }

    @Test
    public void analysesTubesPatientsAndPrescriptions() throws Exception {
        // Platforms are '#'-delimited lists. A4's '#17#' differs from a platform-7 match only in
        // that list, and A3's tube is the only one with a dateO value.
        new BiologyAnalysisDaoImpl(mContext).saveByServerPK(null, Arrays.asList(
                bean("{'serverPK':'A1','loincCode':'L1','platform':'#7#8#','tubeList':[{'tube':{'serverPK':'T1','formId':-336}}]}", BiologyAnalysisBeans.class),
                bean("{'serverPK':'A2','loincCode':'L1','platform':'#8#','tubeList':[{'tube':{'serverPK':'T2','formId':-337}}]}", BiologyAnalysisBeans.class),
                bean("{'serverPK':'A3','loincCode':'L2','platform':'#7#','tubeList':[{'tube':{'serverPK':'T3','formId':-336,'dateO':1000}}]}", BiologyAnalysisBeans.class),
                bean("{'serverPK':'A4','loincCode':'L2','platform':'#17#','tubeList':[{'tube':{'serverPK':'T4','formId':-336}}]}", BiologyAnalysisBeans.class),
                bean("{'serverPK':'A5','loincCode':'L3','platform':'#7#','tubeList':[{'tube':{'serverPK':'T1','formId':-336}}]}", BiologyAnalysisBeans.class)));
        BiologyAnalysisDaoImpl analysisDao = new BiologyAnalysisDaoImpl(mContext);
        assertEquals("A1", analysisDao.findByLoinc(null, "L1", "7", -336L).getServerPK());
        // Form -337 with platform 7 finds nothing, because A2, the only analysis with that form,
        // is on platform 8.
        assertNull(analysisDao.findByLoinc(null, "L1", "7", -337L));
        assertEquals("A2", analysisDao.findByLoinc(null, "L1", "8", -337L).getServerPK());
        // A3 and A4 both carry L2 and form -336, yet neither counts as platform 7 here, so the
        // lookup is null.
        assertNull(analysisDao.findByLoinc(null, "L2", "7", -336L));
        // The same rule leaves A3 and A4 out of the platform list, and A1 and A5 remain.
        assertEquals(Arrays.asList(analysisDao.findByServerPK(null, "A1"), analysisDao.findByServerPK(null, "A5")),
                analysisDao.findByPlatform(null, "7", -336L));
        // A1 and A5 share tube T1, which is returned once.
        List<TubeBeans> tubes = new TubeDaoImpl(mContext).findSamples(null, "7", -336L);
        assertEquals(1, tubes.size());
        assertEquals("T1", tubes.get(0).getServerPK());

        PatientDaoImpl patientDao = new PatientDaoImpl(mContext);
        PatientBeans patient = patientDao.save(null, bean("{'externalPk':'IPE1','name':'MARTIN'}", PatientBeans.class));
        patient.setName("MARTIN-DURAND");
        // A second save of the same patient updates its row in place, so the id read back below is
        // unchanged.
        patientDao.save(null, patient);
        assertEquals("MARTIN-DURAND", patientDao.findByExternalPK(null, "IPE1").getName());
        assertEquals(patient.getId(), patientDao.findByExternalPK(null, "IPE1").getId());
        assertNull(patientDao.findByExternalPK(null, "IPE2"));

        // 86,400,000 ms is one day, so R3's end date is already past.
        long yesterday = System.currentTimeMillis() - 86400000L;
        new PrescriptionDaoImpl(mContext).saveByServerPK(null, Arrays.asList(
                bean("{'serverPK':'R1','patientPK':'P1','multipleNumber':3,'multipleAppointmentCount':1}", PrescriptionBeans.class),
                bean("{'serverPK':'R2','patientPK':'P1','multipleNumber':2,'multipleAppointmentCount':2}", PrescriptionBeans.class),
                bean("{'serverPK':'R3','patientPK':'P1','multipleNumber':3,'endDate':" + yesterday + "}", PrescriptionBeans.class),
                bean("{'serverPK':'R4','patientPK':'P2','multipleNumber':3}", PrescriptionBeans.class)));
        // R1 alone qualifies: R2 has used both of its 2 appointments, R3 has ended and R4 is
        // another patient's. The expected bean holds only the serverPK, so the comparison rests on
        // how PrescriptionBeans equality matches.
        assertEquals(Collections.singletonList(bean("{'serverPK':'R1'}", PrescriptionBeans.class)),
                new PrescriptionDaoImpl(mContext).findRenewableByPatient(null, "P1"));
    }

    @Test
    public void establishmentsOfTheSamplerKeysAndCatalogs() throws Exception {
        // One call stores the four enterprises and the establishment sample together.
        new EnterpriseDaoImpl(mContext).saveByServerPK(null, Arrays.asList(
                bean("{'serverPK':'101','name':'Pharmacie','entityType':-321,'subType':-70026}", EnterpriseBeans.class),
                bean("{'serverPK':'102','name':'Depot','entityType':-321,'subType':-1}", EnterpriseBeans.class),
                bean("{'serverPK':'103','name':'Labo','entityType':-112}", EnterpriseBeans.class),
                bean("{'serverPK':'104','name':'Autre pharmacie','entityType':-321,'subType':-70026}", EnterpriseBeans.class),
                bean("{'serverPK':'1','name':'Cabinet','laboratoryPerformerId':7}", EstablishmentSampleBeans.class)));
        UserDaoImpl userDao = new UserDaoImpl(mContext);
        // Each key links the user to a row through a form field id: -70200 to 101 and 102, -70202
        // to 102, -70201 to 103 and -70203 to the establishment 1.
        userDao.save(null, bean("{'serverPK':'S1','keys':[{'formFieldId':-70200,'dataId':101},{'formFieldId':-70200,'dataId':102},"
                + "{'formFieldId':-70202,'dataId':102},{'formFieldId':-70201,'dataId':103},{'formFieldId':-70203,'dataId':1}]}", UserBeans.class));
        userDao.save(null, bean("{'serverPK':'S2','keys':[{'formFieldId':-70200,'dataId':104}]}", UserBeans.class));

        ThuitEnterpriseDaoImpl dao = new ThuitEnterpriseDaoImpl(mContext);
        // Sub-type -70026 under field -70200 leaves only 101: 102 has sub-type -1, and 104 is
        // linked only to S2.
        assertEquals("Pharmacie", dao.findByEntityType(null, -321L, -70026L, "S1", -70200L).get(0).getName());
        assertEquals(1, dao.findByEntityType(null, -321L, -70026L, "S1", -70200L).size());
        // Without a sub-type, both 101 and 102 are found through field -70200.
        assertEquals(2, dao.findByEntityType(null, -321L, "S1", -70200L).size());
        assertEquals("Depot", dao.findByEntityType(null, -321L, "S1", -70202L).get(0).getName());
        assertEquals("Labo", dao.findByEntityType(null, -112L, "S1", -70201L).get(0).getName());
        // The establishment is reached through the -70203 key.
        assertEquals(Long.valueOf(7L), new EstablishmentSampleDaoImpl(mContext).findCollector(null, "S1").get(0).getLaboratoryPerformerId());
        // The user's keys are replaced by its new ones
        userDao.save(null, bean("{'serverPK':'S1','keys':[{'formFieldId':-70200,'dataId':102}]}", UserBeans.class));
        // S1 now keeps only the -70200 key to 102, whose sub-type is -1, and its -70203 key is
        // gone, so both lookups come back empty.
        assertTrue(dao.findByEntityType(null, -321L, -70026L, "S1", -70200L).isEmpty());
        assertTrue(new EstablishmentSampleDaoImpl(mContext).findCollector(null, "S1").isEmpty());

        new SamplerEstablishmentDaoImpl(mContext).save(null, bean("{'serverPK':'SE1','establishmentSampleId':1,'laboratoryCareMultipleId':0}",
                SamplerEstablishmentBeans.class));
        // A zero id is read back as 0, not as null.
        assertEquals(Long.valueOf(0L), new SamplerEstablishmentDaoImpl(mContext).findByEstablishmentSample(null, 1L).getLaboratoryCareMultipleId());

        new CatalogDaoImpl(mContext).saveByServerPK(null, Arrays.asList(bean("{'serverPK':'-318','serverId':-318}", CatalogBeans.class),
                bean("{'serverPK':'-319','serverId':-319}", CatalogBeans.class), bean("{'serverPK':'-320','serverId':-320}", CatalogBeans.class)));
        ThuitCatalogDaoImpl catalogDao = new ThuitCatalogDaoImpl(mContext);
        // Only the listed ids count: two of the three stored types.
        assertEquals(2, catalogDao.findPatientAttachmentDocumentType(null, Arrays.asList(-318L, -320L)).size());
        // An empty id list gives an empty result, not every type.
        assertTrue(catalogDao.findPatientAttachmentDocumentType(null, Collections.<Long>emptyList()).isEmpty());
    }
}
