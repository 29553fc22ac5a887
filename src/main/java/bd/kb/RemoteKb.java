/*
 * Client for a remote knowledge base holding three record families: oncology events,
 * constitutional events and oncology profiles. The constructor registers a credentials filter and
 * a Jackson provider on the given JAX-RS Client, then resolves one WebTarget per endpoint against
 * the base URI. Each public method builds a path, query or body from its arguments and passes the
 * matching target to a RemoteHelper method chosen by the reply it expects: nothing, a KbId, one
 * optional entity or a list. Records are addressed by KbId (uuid plus revision), and pending
 * updates and reviews also carry the uuid of a RevToken. Bodies take three shapes: plain JSON,
 * url-encoded form fields, and multipart forms that mix text and JSON parts.
 */
package bd.kb;

import bd.dbentities.io.UserInputException;
import bd.kb.cache.KbId;
import bd.kb.cache.RevToken;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.domain.ReviewOperation;
import bd.kb.dto.BasicRegionInfo;
import bd.kb.dto.ConstitutionalDto;
import bd.kb.dto.OncologyDto;
import bd.kb.dto.OncologyProfile;
import bd.kb.dto.OncologyProfileEntry;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJsonProvider;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.glassfish.jersey.media.multipart.MultiPartMediaTypes;

/**
 * No field changes after construction, because WebTarget.path and queryParam return new targets
 * rather than altering the stored ones, so per-call paths never leak into later calls on the same
 * instance.
 */
public class RemoteKb {

    /**
     * Each family gets seven targets, built once in the constructor from the path constants below.
     */
    private final WebTarget oncologyEventTarget;
    private final WebTarget oncologyEventsSearchTarget;
    private final WebTarget oncologyOverlappingEventsSearchTarget;
    private final WebTarget oncologyEventUpdatePendingTarget;
    private final WebTarget oncologyEventCreateRevisionTarget;
    private final WebTarget oncologyEventReviewTarget;
    private final WebTarget oncologyEventArchiveTarget;

    private final WebTarget constitutionalEventTarget;
    private final WebTarget constitutionalEventsSearchTarget;
    private final WebTarget constitutionalOverlappingEventsSearchTarget;
    private final WebTarget constitutionalEventUpdatePendingTarget;
    private final WebTarget constitutionalEventCreateRevisionTarget;
    private final WebTarget constitutionalEventReviewTarget;
    private final WebTarget constitutionalEventArchiveTarget;

    /**
     * Profiles have no overlapping-region search; instead they add the plural oncologyprofiles
     * target, which getAllOncologyProfiles queries to list every profile of a build.
     */
    private final WebTarget oncologyProfileTarget;
    private final WebTarget oncologyProfilesTarget;
    private final WebTarget oncologyProfilesSearchTarget;
    private final WebTarget oncologyProfileUpdatePendingTarget;
    private final WebTarget oncologyProfileCreateRevisionTarget;
    private final WebTarget oncologyProfileReviewTarget;
    private final WebTarget oncologyProfileArchiveTarget;

    /**
     * Each of these empty subclasses fixes its element type in its superclass, so a plain Class
     * object such as BasicRegionInfoList.class lets Jackson decode a JSON array into typed
     * elements despite generic erasure.
     */
    private static class OncologyDtoList extends ArrayList<OncologyDto> {

    }

    private static class BasicRegionInfoList extends ArrayList<BasicRegionInfo> {

    }

    private static class ConstitutionalDtoList extends ArrayList<ConstitutionalDto> {

    }

    private static class OncologyProfileEntryList extends ArrayList<OncologyProfileEntry> {

    }

    /**
     * Paths are relative, with no leading slash, so URI.resolve appends them to the base URI's
     * path rather than replacing the whole path.
     */
    private static final String ONCOLOGYEVENT = "oncologyevent";
    private static final String ONCOLOGYEVENTS_SEARCH = "oncologyevents/search";
    private static final String ONCOLOGY_OVERLAPPING_EVENTS_SEARCH = "oncologyevents/search/overlapping";
    private static final String ONCOLOGYEVENT_UPDATE_PENDING = "oncologyevent/updatepending";
    private static final String ONCOLOGYEVENT_CREATE_REVISION = "oncologyevent/createrevision";
    private static final String ONCOLOGY_REVIEW = "oncologyevent/review";
    private static final String ONCOLOGY_ARCHIVE = "oncologyevent/archive";

    private static final String CONSTITUTIONALEVENT = "constitutionalevent";
    private static final String CONSTITUTIONALEVENTS_SEARCH = "constitutionalevents/search";
    private static final String CONSTITUTIONAL_OVERLAPPING_EVENTS_SEARCH = "constitutionalevents/search/overlapping";
    private static final String CONSTITUTIONALEVENT_UPDATE_PENDING = "constitutionalevent/updatepending";
    private static final String CONSTITUTIONALEVENT_CREATE_REVISION = "constitutionalevent/createrevision";
    private static final String CONSTITUTIONAL_REVIEW = "constitutionalevent/review";
    private static final String CONSTITUTIONAL_ARCHIVE = "constitutionalevent/archive";

    private static final String ONCOLOGYPROFILE = "oncologyprofile";
    private static final String ONCOLOGYPROFILES = "oncologyprofiles";
    private static final String ONCOLOGYPROFILES_SEARCH = "oncologyprofiles/search";
    private static final String ONCOLOGYPROFILE_UPDATE_PENDING = "oncologyprofile/updatepending";
    private static final String ONCOLOGYPROFILE_CREATE_REVISION = "oncologyprofile/createrevision";
    private static final String ONCOLOGYPROFILE_REVIEW = "oncologyprofile/review";
    private static final String ONCOLOGYPROFILE_ARCHIVE = "oncologyprofile/archive";

    /**
     * Form and query field names; the server receives exactly these strings, so renaming a
     * constant changes what is sent on the wire.
     */
    private static final String EVENT_KIND = "eventKind";
    private static final String BUILD = "build";
    private static final String CHR = "chr";
    private static final String START = "start";
    private static final String END = "end";
    private static final String NAME = "name";
    private static final String CALL_TYPES = "callTypes";
    private static final String CANCER_TYPES = "cancerTypes";
    private static final String APPROVAL_STATUS = "approvalStatus";

    /**
     * ID carries the uuid string in url-encoded forms but the whole KbId as JSON in multipart
     * forms, as in updatePendingProfile and createRevisionProfileEntry.
     */
    private static final String ID = "id";
    private static final String UUID_PARAM = "uuid";
    private static final String REVISION = "rev";
    private static final String REVIEW_OPERATION = "reviewOperation";
    private static final String REV_TOKEN = "token";
    private static final String EVENT = "event";
    private static final String PROFILE = "profile";

    /**
     * One helper per instance; its ObjectMapper serves both the registered JSON provider and
     * convertToJson.
     */
    private final RemoteHelper remoteHelper = new RemoteHelper();


    /**
     * The passed Client is changed in place, so the filter and provider also apply to any other
     * use of that same Client by callers.
     */
    public RemoteKb(Client client, URI uri, String username, String password) {
        client.register(new Utf8BasicAuthFilter(username, password));
        // JSON request and response bodies, including the JSON parts of multipart forms, go
        // through the same ObjectMapper as convertToJson, so field naming matches in both paths.
        // Its priority puts it ahead of the Jackson provider that Jersey discovers by itself.
        client.register(new JacksonJsonProvider(remoteHelper.getObjectMapper()), Priorities.USER - 1);

        // URI.resolve drops the last path segment of a base without a trailing slash: a base path
        // of /kb/ gives /kb/oncologyevent, while /kb gives /oncologyevent, so the base URI must
        // end in a slash to keep its last segment.
        oncologyEventTarget = client.target(uri.resolve(ONCOLOGYEVENT));
        oncologyEventsSearchTarget = client.target(uri.resolve(ONCOLOGYEVENTS_SEARCH));
        oncologyOverlappingEventsSearchTarget = client.target(uri.resolve(
                ONCOLOGY_OVERLAPPING_EVENTS_SEARCH));
        oncologyEventUpdatePendingTarget = client.target(uri.resolve(
                ONCOLOGYEVENT_UPDATE_PENDING));
        oncologyEventCreateRevisionTarget = client.target(uri.resolve(
                ONCOLOGYEVENT_CREATE_REVISION));
        oncologyEventReviewTarget = client.target(uri.resolve(
                ONCOLOGY_REVIEW));
        oncologyEventArchiveTarget = client.target(uri.resolve(
                ONCOLOGY_ARCHIVE));

        constitutionalEventTarget = client.target(uri.resolve(CONSTITUTIONALEVENT));
        constitutionalEventsSearchTarget = client.target(uri.resolve(
                CONSTITUTIONALEVENTS_SEARCH));
        constitutionalOverlappingEventsSearchTarget = client.target(uri.resolve(
                CONSTITUTIONAL_OVERLAPPING_EVENTS_SEARCH));
        constitutionalEventUpdatePendingTarget = client.target(uri.resolve(
                CONSTITUTIONALEVENT_UPDATE_PENDING));
        constitutionalEventCreateRevisionTarget = client.target(uri.resolve(
                CONSTITUTIONALEVENT_CREATE_REVISION));
        constitutionalEventReviewTarget = client.target(uri.resolve(
                CONSTITUTIONAL_REVIEW));
        constitutionalEventArchiveTarget = client.target(uri.resolve(
                CONSTITUTIONAL_ARCHIVE));

        oncologyProfileTarget = client.target(uri.resolve(ONCOLOGYPROFILE));
        oncologyProfilesTarget = client.target(uri.resolve(ONCOLOGYPROFILES));
        oncologyProfilesSearchTarget = client.target(uri.resolve(
                ONCOLOGYPROFILES_SEARCH));
        oncologyProfileUpdatePendingTarget = client.target(uri.resolve(
                ONCOLOGYPROFILE_UPDATE_PENDING));
        oncologyProfileCreateRevisionTarget = client.target(uri.resolve(
                ONCOLOGYPROFILE_CREATE_REVISION));
        oncologyProfileReviewTarget = client.target(uri.resolve(
                ONCOLOGYPROFILE_REVIEW));
        oncologyProfileArchiveTarget = client.target(uri.resolve(
                ONCOLOGYPROFILE_ARCHIVE));
    }

    /**
     * Serializes values that travel inside a single form field rather than as a body, using the
     * same mapper as request bodies, and rethrows a JsonProcessingException as an unchecked
     * RuntimeException carrying only its message.
     */
    private String convertToJson(Object obj) {
        try {
            return remoteHelper.getObjectMapper().writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }


    /**
     * Prefixes the uuid/revision path with a segment such as an approval status name, giving
     * STATUS/uuid/3 for a KbId at revision 3.
     */
    private String convertToPath(final String prefix, final KbId kbId) {
        return prefix + "/" + convertToPath(kbId);
    }

    /**
     * Builds uuid/revision by string concatenation, so the revision appears in its default decimal
     * text form.
     */
    private String convertToPath(final KbId kbId) {
        return kbId.getUuid() + "/" + kbId.getRevision();
    }

    /**
     * The status name becomes the first segment after oncologyevent, so the same KbId can be
     * fetched in different approval states; the Optional from RemoteHelper is returned as is.
     */
    public Optional<OncologyDto> getOncologyEvent(KbId kbId, ApprovalStatus approvalStatus) {
        final WebTarget target = oncologyEventTarget.path(convertToPath(approvalStatus.name(), kbId));
        return remoteHelper.optEntityFromGet(target, OncologyDto.class);
    }
    
    public void updatePendingOncologyEvent(OncologyDto event, RevToken token) {
        // try-with-resources closes the multipart after the request has been sent; an IOException
        // from that close surfaces as a UserInputException carrying its message.
        try (final MultiPart formData = new FormDataMultiPart()) {
            // The token goes as a plain-text part holding only its uuid, while the event part is
            // serialized to JSON by the registered provider.
            formData.bodyPart(new FormDataBodyPart(REV_TOKEN, token.getUuid().toString(), MediaType.TEXT_PLAIN_TYPE));
            formData.bodyPart(new FormDataBodyPart(EVENT, event, MediaType.APPLICATION_JSON_TYPE));
            final Entity<MultiPart> entity = Entity.entity(formData, MultiPartMediaTypes
                    .createFormData());
            remoteHelper.requireSimpleOkResponseFromPost(oncologyEventUpdatePendingTarget, entity);
        } catch (IOException e) {
            throw new UserInputException(e.getMessage());
        }
    }

    /**
     * Unlike the event variant, which sends only the token and the event, the profile's KbId
     * travels as its own JSON part alongside the token and profile.
     */
    public void updatePendingProfile(KbId kbId, RevToken token, OncologyProfile profile) {
        try (final MultiPart formData = new FormDataMultiPart()) {
            formData.bodyPart(new FormDataBodyPart(ID, kbId, MediaType.APPLICATION_JSON_TYPE));
            formData.bodyPart(new FormDataBodyPart(REV_TOKEN, token.getUuid().toString(), MediaType.TEXT_PLAIN_TYPE));
            formData.bodyPart(new FormDataBodyPart(PROFILE, profile, MediaType.APPLICATION_JSON_TYPE));
            final Entity<MultiPart> entity = Entity.entity(formData, MultiPartMediaTypes.createFormData());
            remoteHelper.requireSimpleOkResponseFromPost(oncologyProfileUpdatePendingTarget, entity);
        } catch (IOException e) {
            throw new UserInputException(e.getMessage());
        }
    }

    /**
     * Sends the event as a plain JSON body with no token and returns the KbId that RemoteHelper
     * reads from the reply.
     */
    public KbId createRevisionOncologyEntry(OncologyDto event) {
        return remoteHelper.kbIdFromPost(oncologyEventCreateRevisionTarget, Entity.json(event));
    }

    /**
     * Profiles need the existing id as a separate JSON part next to the new profile, so this
     * revision call uses multipart instead of the plain JSON body used for events.
     */
    public KbId createRevisionProfileEntry(KbId oldId, OncologyProfile profile) {
        try (final MultiPart formData = new FormDataMultiPart()) {
            formData.bodyPart(new FormDataBodyPart(ID, oldId, MediaType.APPLICATION_JSON_TYPE));
            formData.bodyPart(new FormDataBodyPart(PROFILE, profile, MediaType.APPLICATION_JSON_TYPE));
            final Entity<MultiPart> entity = Entity.entity(formData, MultiPartMediaTypes.createFormData());
            return remoteHelper.kbIdFromPost(oncologyProfileCreateRevisionTarget, entity);
        } catch (IOException e) {
            throw new UserInputException(e.getMessage());
        }
    }

    /**
     * Sends url-encoded fields: uuid and revision split from the KbId, the operation and the token
     * uuid; nothing is returned and RemoteHelper's require call handles a non-OK reply.
     */
    public void reviewOncologyEvent(final KbId kbId,
            final RevToken token,
            final ReviewOperation operation) {
        final MultivaluedStringMap formData = new MultivaluedStringMap();
        formData.add(ID, kbId.getUuid().toString());
        formData.add(REVISION, String.valueOf(kbId.getRevision()));
        // The enum constant name is sent, so renaming a ReviewOperation constant changes the value
        // the server receives.
        formData.add(REVIEW_OPERATION, operation.name());
        formData.add(REV_TOKEN, token.getUuid().toString());
        remoteHelper.requireSimpleOkResponseFromPost(oncologyEventReviewTarget, formData);
    }

    /**
     * Archiving identifies the record by uuid and revision only and carries no RevToken, unlike
     * review.
     */
    public void archiveOncologyEvent(KbId kbId) {
        final MultivaluedStringMap formData = new MultivaluedStringMap();
        formData.add(ID, kbId.getUuid().toString());
        formData.add(REVISION, String.valueOf(kbId.getRevision()));
        remoteHelper.requireSimpleOkResponseFromPost(oncologyEventArchiveTarget, formData);
    }

    /**
     * Posts to the base event target itself, the same target that getOncologyEvent extends with a
     * path, and returns the id the server assigns.
     */
    public KbId putOncologyEvent(OncologyDto oncologyEvent) {
        return remoteHelper.kbIdFromPost(oncologyEventTarget, Entity.json(oncologyEvent));
    }


    /**
     * Package-private; eventKind is sent via toString while approvalStatus uses name, so an
     * overridden EventKind.toString would change the wire value.
     */
    List<BasicRegionInfo> searchOncologyEvents(String build, EventKind eventKind, ApprovalStatus approvalStatus,
                                        Map<CancerTypeSource, List<String>> cancerTypes) {
        final MultivaluedStringMap formData = new MultivaluedStringMap();
        formData.add(EVENT_KIND, eventKind.toString());
        formData.add(BUILD, build);
        formData.add(APPROVAL_STATUS, approvalStatus.name());
        // The map's enum keys are replaced by their names and the whole map is sent as one JSON
        // field; for example a key named K mapped to [a, b] becomes {"K":["a","b"]} and an empty
        // map becomes {}. Enum keys are unique, so toMap never meets a duplicate key.
        formData.add(CANCER_TYPES,
                convertToJson( cancerTypes.entrySet()
                        .stream()
                        .collect(Collectors.toMap(entry -> entry.getKey().name(), Map.Entry::getValue))));
        return remoteHelper.entityFromPost(oncologyEventsSearchTarget, formData, BasicRegionInfoList.class);
    }

    /**
     * Start and end go as decimal strings, e.g. 1000 and 2000 become "1000" and "2000"; the result
     * decodes through OncologyDtoList.
     */
    public List<OncologyDto> searchOverlappingOncologyEvents(String build,
            EventKind eventKind,
            String chr,
            int start,
            int end) {
        final MultivaluedStringMap formData = new MultivaluedStringMap();
        formData.add(EVENT_KIND, eventKind.toString());
        formData.add(BUILD, build);
        formData.add(CHR, chr);
        formData.add(START, String.valueOf(start));
        formData.add(END, String.valueOf(end));
        return remoteHelper.entityFromPost(oncologyOverlappingEventsSearchTarget, formData, OncologyDtoList.class);
    }

    /**
     * Same target and fields as the overload above plus callTypes, serialized as a JSON array, so
     * ["x","y"] is sent as the text ["x","y"] and an empty list as [].
     */
    public List<OncologyDto> searchOverlappingOncologyEvents(String build,
            EventKind eventKind,
            List<String> callTypes,
            String chr,
            int start,
            int end) {
        final MultivaluedStringMap formData = new MultivaluedStringMap();
        formData.add(EVENT_KIND, eventKind.toString());
        formData.add(BUILD, build);
        formData.add(CALL_TYPES, convertToJson(callTypes));
        formData.add(CHR, chr);
        formData.add(START, String.valueOf(start));
        formData.add(END, String.valueOf(end));
        return remoteHelper.entityFromPost(oncologyOverlappingEventsSearchTarget, formData, OncologyDtoList.class);
    }

    /**
     * Mirrors getOncologyEvent, with the status name as the first path segment under
     * constitutionalevent.
     */
    public Optional<ConstitutionalDto> getConstitutionalEvent(KbId kbId, ApprovalStatus approvalStatus) {
        final WebTarget target = constitutionalEventTarget.path(convertToPath(approvalStatus.name(), kbId));
        return remoteHelper.optEntityFromGet(target, ConstitutionalDto.class);
    }

    /**
     * Same multipart shape as updatePendingOncologyEvent: a plain-text token uuid part and a JSON
     * event part, with close failures reported as UserInputException.
     */
    public void updatePendingConstitutionalEvent(ConstitutionalDto event, RevToken token) {
        try (final MultiPart formData = new FormDataMultiPart()) {
            formData.bodyPart(new FormDataBodyPart(REV_TOKEN, token.getUuid().toString(),
                    MediaType.TEXT_PLAIN_TYPE));
            formData.bodyPart(new FormDataBodyPart(EVENT, event, MediaType.APPLICATION_JSON_TYPE));
            final Entity<MultiPart> entity = Entity.entity(formData, MultiPartMediaTypes
                    .createFormData());
            remoteHelper.requireSimpleOkResponseFromPost(constitutionalEventUpdatePendingTarget, entity);
        } catch (IOException e) {
            throw new UserInputException(e.getMessage());
        }
    }

    /**
     * Like the oncology variant, a revision is requested with the event as a plain JSON body, and
     * the returned KbId identifies the new revision.
     */
    public KbId createRevisionConstitutionalEntry(ConstitutionalDto event) {
        return remoteHelper.kbIdFromPost(constitutionalEventCreateRevisionTarget, Entity.json(event));
    }

    /**
     * Field set and encoding match reviewOncologyEvent; only the target differs.
     */
    public void reviewConstitutionalEvent(final KbId kbId,
            final RevToken token,
            final ReviewOperation operation) {
        final MultivaluedStringMap formData = new MultivaluedStringMap();
        formData.add(ID, kbId.getUuid().toString());
        formData.add(REVISION, String.valueOf(kbId.getRevision()));
        formData.add(REVIEW_OPERATION, operation.name());
        formData.add(REV_TOKEN, token.getUuid().toString());
        remoteHelper.requireSimpleOkResponseFromPost(constitutionalEventReviewTarget, formData);
    }

    /**
     * Identifies the record by uuid and revision, with no token.
     */
    public void archiveConstitutionalEvent(KbId kbId) {
        final MultivaluedStringMap formData = new MultivaluedStringMap();
        formData.add(ID, kbId.getUuid().toString());
        formData.add(REVISION, String.valueOf(kbId.getRevision()));
        remoteHelper.requireSimpleOkResponseFromPost(constitutionalEventArchiveTarget, formData);
    }

    /**
     * Posts the event as JSON to the base constitutional target and returns the assigned KbId.
     */
    public KbId putConstitutionalEvent(ConstitutionalDto constitutionalEvent) {
        return remoteHelper.kbIdFromPost(constitutionalEventTarget, Entity.json(constitutionalEvent));
    }

    /**
     * Unlike searchOncologyEvents, there is no cancer-type filter; only kind, build and status are
     * sent.
     */
    List<BasicRegionInfo> searchConstitutionalEvents(String build, EventKind eventKind, ApprovalStatus approvalStatus) {
        final MultivaluedStringMap formData = new MultivaluedStringMap();
        formData.add(EVENT_KIND, eventKind.toString());
        formData.add(BUILD, build);
        formData.add(APPROVAL_STATUS, approvalStatus.name());
        return remoteHelper.entityFromPost(constitutionalEventsSearchTarget, formData, BasicRegionInfoList.class);
    }

    public List<ConstitutionalDto> searchOverlappingConstitutionalEvents(String build,
            EventKind eventKind,
            String chr,
            int start,
            int end) {
        final MultivaluedStringMap formData = new MultivaluedStringMap();
        formData.add(EVENT_KIND, eventKind.toString());
        formData.add(BUILD, build);
        formData.add(CHR, chr);
        formData.add(START, String.valueOf(start));
        formData.add(END, String.valueOf(end));
        return remoteHelper.entityFromPost(constitutionalOverlappingEventsSearchTarget, formData, ConstitutionalDtoList
                .class);
    }

    /**
     * Same fields as the oncology overload with callTypes, though build is added before eventKind;
     * each value still goes under its own field name.
     */
    public List<ConstitutionalDto> searchOverlappingConstitutionalEvents(String build,
            EventKind eventKind,
            List<String> callTypes,
            String chr,
            int start,
            int end) {
        final MultivaluedStringMap formData = new MultivaluedStringMap();
        formData.add(BUILD, build);
        formData.add(EVENT_KIND, eventKind.toString());
        formData.add(CALL_TYPES, convertToJson(callTypes));
        formData.add(CHR, chr);
        formData.add(START, String.valueOf(start));
        formData.add(END, String.valueOf(end));
        return remoteHelper.entityFromPost(constitutionalOverlappingEventsSearchTarget, formData, ConstitutionalDtoList
                .class);
    }

    /**
     * Posts to oncologyprofile, the same target that getOncologyProfile and
     * getOncologyProfileByUuid read from.
     */
    public KbId putOncologyProfile(OncologyProfile profile) {
        return remoteHelper.kbIdFromPost(oncologyProfileTarget, Entity.json(profile));
    }

    /**
     * The path is uuid/revision with no approval-status segment, unlike the event getters.
     */
    public Optional<OncologyProfileEntry> getOncologyProfile(KbId kbId) {
        final WebTarget target = oncologyProfileTarget.path(convertToPath(kbId));
        return remoteHelper.optEntityFromGet(target, OncologyProfileEntry.class);
    }

    /**
     * Looks a profile up by uuid alone with the status as a query parameter, so no revision is
     * needed; queryParam turns the UUID into its string form.
     */
    public Optional<OncologyProfileEntry> getOncologyProfileByUuid(UUID uuid, ApprovalStatus approvalStatus) {
        final WebTarget target = oncologyProfileTarget.queryParam(UUID_PARAM, uuid)
                .queryParam(APPROVAL_STATUS, approvalStatus.name());
        return remoteHelper.optEntityFromGet(target, OncologyProfileEntry.class);
    }

    /**
     * Wraps the map with Entity.form, sending it as application/x-www-form-urlencoded, and expects
     * at most one profile for a build and name.
     */
    public Optional<OncologyProfileEntry> searchOncologyProfile(String build,
            String name,
            ApprovalStatus approvalStatus) {
        final MultivaluedStringMap formData = new MultivaluedStringMap();
        formData.add(BUILD, build);
        formData.add(NAME, name);
        formData.add(APPROVAL_STATUS, approvalStatus.name());
        return remoteHelper.optEntityFromPost(oncologyProfilesSearchTarget, Entity.form(formData),
                OncologyProfileEntry.class);
    }

    /**
     * Reads the plural target with build and status as query parameters and decodes the array
     * through OncologyProfileEntryList.
     */
    public List<OncologyProfileEntry> getAllOncologyProfiles(String build, ApprovalStatus approvalStatus) {
        final WebTarget target = oncologyProfilesTarget.queryParam(BUILD, build)
                .queryParam(APPROVAL_STATUS, approvalStatus.name());
        return remoteHelper.entityFromGet(target, OncologyProfileEntryList.class);
    }

    /**
     * Same four url-encoded fields as the event reviews, sent to the profile review target.
     */
    public void reviewOncologyProfile(final KbId kbId, final RevToken token, final ReviewOperation operation) {
        final MultivaluedStringMap formData = new MultivaluedStringMap();
        formData.add(ID, kbId.getUuid().toString());
        formData.add(REVISION, String.valueOf(kbId.getRevision()));
        formData.add(REVIEW_OPERATION, operation.name());
        formData.add(REV_TOKEN, token.getUuid().toString());
        remoteHelper.requireSimpleOkResponseFromPost(oncologyProfileReviewTarget, formData);
    }

    /**
     * Profiles archive by uuid and revision only, matching the event archive calls.
     */
    public void archiveOncologyProfile(KbId kbId) {
        final MultivaluedStringMap formData = new MultivaluedStringMap();
        formData.add(ID, kbId.getUuid().toString());
        formData.add(REVISION, String.valueOf(kbId.getRevision()));
        remoteHelper.requireSimpleOkResponseFromPost(oncologyProfileArchiveTarget, formData);
    }

}
