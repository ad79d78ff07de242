/*
 * Tests save beans parsed from JSON into the SQL DAOs of the Robolectric app database and read
 * them back by type, key, server PK, default flag and date. They show that saving under a known
 * server PK replaces a row, that a default lookup falls back to the only row, and that lookups
 * with no match return null.
 */
package fr.raldario.core.dao.sql;

import static fr.raldario.core.TestServer.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.FormBeans;
import fr.raldario.core.beans.LandBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;

@RunWith(RobolectricTestRunner.class)
public class CoreSqlDaoTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void catalogsByTypeKeyAndDefault() throws Exception {
        CatalogDaoImpl dao = new CatalogDaoImpl(mContext);
        // Two catalogs of type 1, one of them flagged as default, and one of type 2 without a
        // flag.
        dao.saveByServerPK(null, Arrays.asList(
                bean("{'serverPK':'11','serverId':11,'type':1,'label':'A jeun'}", CatalogBeans.class),
                bean("{'serverPK':'12','serverId':12,'type':1,'label':'Non a jeun','byDefault':true}", CatalogBeans.class),
                bean("{'serverPK':'21','serverId':21,'type':2,'label':'Positif'}", CatalogBeans.class)));

        List<String> labels = new ArrayList<>();
        for (CatalogBeans catalog : dao.findByType(null, 1L)) {
            labels.add(catalog.getLabel());
        }
        // Only the type-1 labels come back, in this order.
        assertEquals(Arrays.asList("A jeun", "Non a jeun"), labels);
        // Type 1 returns its flagged row "12". Type 2 returns "21" without a flag because it is
        // the only row, and type 3 has no rows, so it gives null.
        assertEquals("12", dao.findDefault(null, 1L).getServerPK());
        assertEquals("21", dao.findDefault(null, 2L).getServerPK());
        assertNull(dao.findDefault(null, 3L));
        assertEquals("Positif", dao.findByPK(null, "21").getLabel());

        // A known server PK replaces its row
        dao.save(null, bean("{'serverPK':'21','serverId':21,'type':2,'label':'Negatif'}", CatalogBeans.class));
        // The label changed while type 2 still holds one row, so the save replaced the row rather
        // than adding one.
        assertEquals("Negatif", dao.findByServerPK(null, "21").getLabel());
        assertEquals(1, dao.findByType(null, 2L).size());
    }

    @Test
    public void enterprisesFormsLandsAndFacts() throws Exception {
        EnterpriseDaoImpl enterpriseDao = new EnterpriseDaoImpl(mContext);
        enterpriseDao.save(null, bean("{'serverPK':'7','name':'Labo','finess':'750000001'}", EnterpriseBeans.class));
        // An unknown server PK such as "8" returns null rather than throwing.
        assertEquals("750000001", enterpriseDao.findByServerPK(null, "7", EnterpriseBeans.class).getFiness());
        assertNull(enterpriseDao.findByServerPK(null, "8", EnterpriseBeans.class));

        new FormDaoImpl(mContext).save(null, bean("{'serverPK':'-2','fieldList':[{'serverId':5,'inputObligatory':-70050}]}", FormBeans.class));
        FormBeans form = new FormDaoImpl(mContext).findByServerPK(null, "-2");
        // The field list is stored with the form and looked up by serverId: 5 gives its stored
        // value, and 6 is absent, so it gives null.
        assertEquals(Long.valueOf(-70050L), form.getField(5L).getInputObligatory());
        assertNull(form.getField(6L));

        LandDaoImpl landDao = new LandDaoImpl(mContext);
        landDao.saveByServerPK(null, Arrays.asList(bean("{'serverPK':'1','serverId':1}", LandBeans.class),
                bean("{'serverPK':'2','serverId':2,'byDefault':true}", LandBeans.class)));
        // The land flagged byDefault, serverId 2, is chosen over the first one saved.
        assertEquals(Long.valueOf(2L), landDao.findDefault(null).getServerId());

        FactDaoImpl factDao = new FactDaoImpl(mContext);
        // For type ID and patient P1 the dates are 1000 and 3000. f3 belongs to P2 and f4 is of
        // type RX; both have later dates that must be ignored.
        factDao.saveByServerPK(null, Arrays.asList(
                bean("{'serverPK':'f1','documentTypePk':'ID','entityPk':'P1','dateFait':1000}", FactBeans.class),
                bean("{'serverPK':'f2','documentTypePk':'ID','entityPk':'P1','dateFait':3000}", FactBeans.class),
                bean("{'serverPK':'f3','documentTypePk':'ID','entityPk':'P2','dateFait':5000}", FactBeans.class),
                bean("{'serverPK':'f4','documentTypePk':'RX','entityPk':'P1','dateFait':9000}", FactBeans.class)));
        // The latest ID fact of P1 is f2 at 3000. For it to equal a bean holding only serverPK
        // "f2", FactBeans equality must not depend on the other fields.
        assertEquals(bean("{'serverPK':'f2'}", FactBeans.class), factDao.findLastDocument(null, "ID", bean("{'serverPK':'P1'}", PatientBeans.class)));
        // A patient given only an externalPk matches none of the stored facts, so the lookup
        // returns null.
        assertNull(factDao.findLastDocument(null, "ID", bean("{'externalPk':'123'}", PatientBeans.class)));
    }
}
