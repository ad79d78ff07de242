/*
 * Operations on tours for an environment: find one by its string PK, find all, create and update,
 * which return a bean, and delete, which returns an int.
 */
package fr.raldario.thuit_core.dao;

import java.util.List;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.thuit_core.beans.TourBeans;

/**
 * Access to the couriers' tours.
 */
public interface TourDao {

    TourBeans find(Environment pEnvironment, String pStringPK);

    List<TourBeans> find(Environment pEnvironment);

    TourBeans create(Environment pEnvironment, TourBeans pBean);

    TourBeans update(Environment pEnvironment, TourBeans pBean);

    int delete(Environment pEnvironment, TourBeans pBean);
}
