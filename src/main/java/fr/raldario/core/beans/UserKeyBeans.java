package fr.raldario.core.beans;

import java.io.Serializable;

/**
 * A setting or link of a user: the form field it fills, the entity type of its data, and the
 * data's id.
 */
public class UserKeyBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long formFieldId;
    private Long typeId;
    private Long dataId;

    public Long getFormFieldId() {
        return formFieldId;
    }

    public Long getTypeId() {
        return typeId;
    }

    public Long getDataId() {
        return dataId;
    }

    public static final Long SAMPLER_KEY_PHARMACY = -70200L;
    public static final Long SAMPLER_KEY_LABORATORYCARE = -70201L;
    public static final Long SAMPLER_KEY_DEPOSIT = -70202L;
    public static final Long SAMPLER_KEY_COLLECTOR = -70203L;
    public static final Long APPOINTMENT_SUBTITLE = -70210L;
    public static final Long APPOINTMENT_SUBTITLE_HOUR = -70211L;
}
