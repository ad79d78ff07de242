/*
 * Holds the identifiers of one check: folder, task, document, reference document and task,
 * liveness status, and the attachment task and document uids. Its setters are internal, so callers
 * outside the module can only read it. Instances come from the internal constructor, from a
 * CISContext, or from the two createFrom factories, one of which parses a JSON string keyed by the
 * constants at the end of the file. equals and hashCode compare every property, including both
 * attachment lists by content.
 */
package com.welnolin.idcheckio.sdk.bean

import java.io.Serializable

import org.json.JSONObject

/**
 * The online context used to get information on the current check.
 *
 * @property folderUid The uid of the folder that contains the check
 * @property taskUid The uid of the current task
 * @property documentUid The uid of the current document
 * @property referenceDocUid The uid of the reference document
 * @property referenceTaskUid The uid of the reference task
 * @property livenessStatus The liveness status
 */
class OnlineContext @JvmOverloads internal constructor(
        folderUid: String? = null,
        taskUid: String? = null,
        documentUid: String? = null,
        referenceDocUid: String? = null,
        referenceTaskUid: String? = null,
        livenessStatus: LivenessStatus? = null,
        attachmentTaskUids: List<String> = emptyList(),
        attachmentDocumentUids: List<String> = emptyList()
): Serializable {

    /**
     * Only the folder and reference uids come from the CISContext, so task, document and liveness
     * start as null and both attachment lists start empty.
     */
    constructor(cisContext: CISContext) : this(folderUid = cisContext.folderUid, referenceDocUid = cisContext.referenceDocUid, referenceTaskUid = cisContext.referenceTaskUid)

    var folderUid: String? = folderUid
        internal set
    var taskUid: String? = taskUid
        internal set
    var documentUid: String? = documentUid
        internal set
    var referenceDocUid: String? = referenceDocUid
        internal set
    var referenceTaskUid: String? = referenceTaskUid
        internal set
    var livenessStatus: LivenessStatus? = livenessStatus
        internal set
    /**
     * toMutableList builds a new list, so the SDK can append uids here without changing the list
     * the caller passed in, and later changes to that list do not show here.
     */
    internal val attachmentTaskUids: MutableList<String> = attachmentTaskUids.toMutableList()
    internal val attachmentDocumentUids: MutableList<String> = attachmentDocumentUids.toMutableList()

    /**
     * Both lists are copied again, so the copy and the original never share list state and
     * appending to one leaves the other unchanged.
     */
    internal fun copy() = OnlineContext(folderUid, taskUid, documentUid, referenceDocUid, referenceTaskUid, livenessStatus, attachmentTaskUids.toMutableList(), attachmentDocumentUids.toMutableList())

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OnlineContext

        if (folderUid != other.folderUid) return false
        if (taskUid != other.taskUid) return false
        if (documentUid != other.documentUid) return false
        if (referenceDocUid != other.referenceDocUid) return false
        if (referenceTaskUid != other.referenceTaskUid) return false
        if (livenessStatus != other.livenessStatus) return false
        // The lists are compared element by element in order, so the same uids in a different
        // order make two contexts unequal.
        if (attachmentTaskUids != other.attachmentTaskUids) return false
        if (attachmentDocumentUids != other.attachmentDocumentUids) return false

        return true
    }

    /**
     * This uses the same fields as equals, and a null field adds 0; add any new property to both
     * methods. For an all-null context with empty lists, the result stays 0 through
     * livenessStatus, then becomes 31*0+1 = 1 and 31*1+1 = 32, since an empty list hashes to 1.
     */
    override fun hashCode(): Int {
        var result = folderUid?.hashCode() ?: 0
        result = 31 * result + (taskUid?.hashCode() ?: 0)
        result = 31 * result + (documentUid?.hashCode() ?: 0)
        result = 31 * result + (referenceDocUid?.hashCode() ?: 0)
        result = 31 * result + (referenceTaskUid?.hashCode() ?: 0)
        result = 31 * result + (livenessStatus?.hashCode() ?: 0)
        result = 31 * result + attachmentTaskUids.hashCode()
        result = 31 * result + attachmentDocumentUids.hashCode()
        return result
    }

    /**
     * Static methods
     */
    companion object {
        /**
         * Create a context from a reference document and task
         * @param referenceDocUid The reference document uid
         * @param referenceTaskUid The reference task uid
         */
        @JvmStatic
        fun createFrom(referenceDocUid: String?, referenceTaskUid: String?) =
            OnlineContext(referenceDocUid = referenceDocUid, referenceTaskUid = referenceTaskUid)

        /**
         * Create a context from its json form
         * @param json The context in json format
         */
        @JvmStatic
        fun createFrom(json: String): OnlineContext {
            // Malformed JSON makes the JSONObject constructor throw JSONException. isNull is true
            // for both a missing key and an explicit JSON null, and ifEmpty turns "" into null, so
            // all three cases give a null uid.
            val jsonObject = JSONObject(json)
            // An absent liveness status or a JSON null, whose toString is "null", gives null. Any
            // other text that names no LivenessStatus constant makes valueOf throw
            // IllegalArgumentException. A missing or non-array attachment field gives an empty
            // list.
            return OnlineContext(
                    folderUid = if (jsonObject.isNull(FOLDER_UID)) null else jsonObject.getString(FOLDER_UID).ifEmpty { null },
                    referenceDocUid = if (jsonObject.isNull(REFERENCE_DOC_UID)) null else jsonObject.getString(REFERENCE_DOC_UID).ifEmpty { null },
                    referenceTaskUid = if (jsonObject.isNull(REFERENCE_TASK_UID)) null else jsonObject.getString(REFERENCE_TASK_UID).ifEmpty { null },
                    taskUid = if (jsonObject.isNull(TASK_UID)) null else jsonObject.getString(TASK_UID).ifEmpty { null },
                    documentUid = if (jsonObject.isNull(DOCUMENT_UID)) null else jsonObject.getString(DOCUMENT_UID).ifEmpty { null },
                    livenessStatus = jsonObject.opt(LIVENESS_STATUS)?.toString()?.takeIf { it != "null" }?.let { LivenessStatus.valueOf(it) },
                    attachmentDocumentUids = jsonObject.optJSONArray(ATTACHMENT_DOCUMENT_UIDS)?.let { jsonArray -> List(jsonArray.length()) { jsonArray.getString(it) } } ?: emptyList(),
                    attachmentTaskUids = jsonObject.optJSONArray(ATTACHMENT_TASK_UIDS)?.let { jsonArray -> List(jsonArray.length()) { jsonArray.getString(it) } } ?: emptyList()
                    )
        }
    }
}

/**
 * These keys decide which JSON fields createFrom reads, so renaming one stops that field from
 * being parsed.
 */
private const val FOLDER_UID = "folderUid"
private const val REFERENCE_DOC_UID = "referenceDocUid"
private const val REFERENCE_TASK_UID = "referenceTaskUid"
private const val TASK_UID = "taskUid"
private const val DOCUMENT_UID = "documentUid"
private const val LIVENESS_STATUS = "livenessStatus"
private const val ATTACHMENT_DOCUMENT_UIDS = "attachmentDocumentUids"
private const val ATTACHMENT_TASK_UIDS = "attachmentTaskUids"
