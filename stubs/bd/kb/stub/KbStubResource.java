// Stands in for the knowledge-base service: a small in-memory server for trying and testing the
// client, not the service itself.
package bd.kb.stub;

import bd.kb.cache.KbId;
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
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Singleton;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * The service's endpoints over three in-memory stores. Both kinds of event are kept as
 * {@link OncologyDto}; a constitutional one has no cancer types and is answered as a
 * {@link ConstitutionalDto}. One instance serves each started server.
 */
@Singleton
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class KbStubResource {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Store<OncologyDto> oncologyEvents = new Store<>();
    private final Store<OncologyDto> constitutionalEvents = new Store<>();
    private final Store<OncologyProfile> profiles = new Store<>();

    @POST
    @Path("{kind}event")
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized KbId createEvent(@PathParam("kind") final String kind, final OncologyDto event) {
        return addEvent(events(kind), UUID.randomUUID(), event);
    }

    @GET
    @Path("{kind}event/{status}/{uuid}/{rev}")
    public synchronized Object getEvent(@PathParam("kind") final String kind,
            @PathParam("status") final ApprovalStatus status,
            @PathParam("uuid") final UUID uuid,
            @PathParam("rev") final int rev) {
        final Store.Revision<OncologyDto> revision = events(kind).get(new KbId(uuid, rev));
        if (revision.status != status) {
            throw new NotFoundException();
        }
        return view(kind, revision.body);
    }

    @POST
    @Path("{kind}event/updatepending")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public synchronized Response updatePendingEvent(@PathParam("kind") final String kind,
            @FormDataParam("token") final String token,
            @FormDataParam("event") final OncologyDto event) {
        requireToken(token);
        events(kind).pending(event.getId()).body = event;
        return Response.ok().build();
    }

    @POST
    @Path("{kind}event/createrevision")
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized KbId createEventRevision(@PathParam("kind") final String kind, final OncologyDto event) {
        final Store<OncologyDto> store = events(kind);
        store.get(event.getId());
        return addEvent(store, event.getId().getUuid(), event);
    }

    @POST
    @Path("{kind}/review")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public synchronized Response review(@PathParam("kind") final String kind,
            @FormParam("id") final UUID uuid,
            @FormParam("rev") final int rev,
            @FormParam("reviewOperation") final ReviewOperation operation,
            @FormParam("token") final String token) {
        requireToken(token);
        store(kind).pending(new KbId(uuid, rev)).status =
                operation == ReviewOperation.APPROVE ? ApprovalStatus.APPROVED : ApprovalStatus.REJECTED;
        return Response.ok().build();
    }

    @POST
    @Path("{kind}/archive")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public synchronized Response archive(@PathParam("kind") final String kind,
            @FormParam("id") final UUID uuid,
            @FormParam("rev") final int rev) {
        store(kind).get(new KbId(uuid, rev)).status = ApprovalStatus.ARCHIVED;
        return Response.ok().build();
    }

    /**
     * The regions of the events with that status, build and kind; a non-empty cancerTypes map
     * keeps only those that share a name under one of its sources.
     */
    @POST
    @Path("{kind}events/search")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public synchronized List<BasicRegionInfo> searchEvents(@PathParam("kind") final String kind,
            @FormParam("eventKind") final EventKind eventKind,
            @FormParam("build") final String build,
            @FormParam("approvalStatus") final ApprovalStatus status,
            @FormParam("cancerTypes") final String cancerTypes) throws JsonProcessingException {
        final Map<CancerTypeSource, List<String>> wanted = cancerTypes == null ? Map.of()
                : MAPPER.readValue(cancerTypes, new TypeReference<Map<CancerTypeSource, List<String>>>() { });
        return events(kind, status, build, eventKind)
                .filter(event -> wanted.isEmpty() || sharesCancerType(event, wanted))
                .map(KbStubResource::region)
                .collect(Collectors.toList());
    }

    /**
     * The approved events on that chr whose [start, end] meets the query's, ends included; when
     * callTypes is sent, only those whose call type is in it.
     */
    @POST
    @Path("{kind}events/search/overlapping")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public synchronized List<Object> searchOverlapping(@PathParam("kind") final String kind,
            @FormParam("eventKind") final EventKind eventKind,
            @FormParam("build") final String build,
            @FormParam("chr") final String chr,
            @FormParam("start") final int start,
            @FormParam("end") final int end,
            @FormParam("callTypes") final String callTypes) throws JsonProcessingException {
        final List<String> wanted = callTypes == null ? null
                : MAPPER.readValue(callTypes, new TypeReference<List<String>>() { });
        return events(kind, ApprovalStatus.APPROVED, build, eventKind)
                .filter(event -> chr.equals(event.getChr()) && event.getStart() <= end && start <= event.getEnd())
                .filter(event -> wanted == null || wanted.contains(event.getCallType()))
                .map(event -> view(kind, event))
                .collect(Collectors.toList());
    }

    @POST
    @Path("oncologyprofile")
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized KbId createProfile(final OncologyProfile profile) {
        return profiles.add(UUID.randomUUID(), profile);
    }

    @GET
    @Path("oncologyprofile/{uuid}/{rev}")
    public synchronized OncologyProfileEntry getProfile(@PathParam("uuid") final UUID uuid,
            @PathParam("rev") final int rev) {
        return entry(profiles.get(new KbId(uuid, rev)));
    }

    @GET
    @Path("oncologyprofile")
    public synchronized OncologyProfileEntry getProfileByUuid(@QueryParam("uuid") final UUID uuid,
            @QueryParam("approvalStatus") final ApprovalStatus status) {
        return newest(profiles.revisions()
                .filter(revision -> revision.id.getUuid().equals(uuid) && revision.status == status));
    }

    @POST
    @Path("oncologyprofiles/search")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public synchronized OncologyProfileEntry searchProfile(@FormParam("build") final String build,
            @FormParam("name") final String name,
            @FormParam("approvalStatus") final ApprovalStatus status) {
        return newest(profiles(build, status).filter(revision -> name.equals(revision.body.getName())));
    }

    @GET
    @Path("oncologyprofiles")
    public synchronized List<OncologyProfileEntry> getAllProfiles(@QueryParam("build") final String build,
            @QueryParam("approvalStatus") final ApprovalStatus status) {
        return profiles(build, status).map(KbStubResource::entry).collect(Collectors.toList());
    }

    @POST
    @Path("oncologyprofile/updatepending")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public synchronized Response updatePendingProfile(@FormDataParam("id") final KbId id,
            @FormDataParam("token") final String token,
            @FormDataParam("profile") final OncologyProfile profile) {
        requireToken(token);
        profiles.pending(id).body = profile;
        return Response.ok().build();
    }

    @POST
    @Path("oncologyprofile/createrevision")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public synchronized KbId createProfileRevision(@FormDataParam("id") final KbId id,
            @FormDataParam("profile") final OncologyProfile profile) {
        profiles.get(id);
        return profiles.add(id.getUuid(), profile);
    }

    private Store<OncologyDto> events(final String kind) {
        return switch (kind) {
            case "oncology" -> oncologyEvents;
            case "constitutional" -> constitutionalEvents;
            default -> throw new NotFoundException();
        };
    }

    private Store<?> store(final String kind) {
        return switch (kind) {
            case "oncologyevent" -> oncologyEvents;
            case "constitutionalevent" -> constitutionalEvents;
            case "oncologyprofile" -> profiles;
            default -> throw new NotFoundException();
        };
    }

    private Stream<OncologyDto> events(final String kind, final ApprovalStatus status, final String build,
            final EventKind eventKind) {
        return events(kind).revisions()
                .filter(revision -> revision.status == status)
                .map(revision -> revision.body)
                .filter(event -> build.equals(event.getBuild()) && eventKind == event.getEventKind());
    }

    private Stream<Store.Revision<OncologyProfile>> profiles(final String build, final ApprovalStatus status) {
        return profiles.revisions()
                .filter(revision -> revision.status == status && build.equals(revision.body.getBuild()));
    }

    private static KbId addEvent(final Store<OncologyDto> store, final UUID uuid, final OncologyDto event) {
        final KbId id = store.add(uuid, event);
        event.setId(id);
        return id;
    }

    private static Object view(final String kind, final OncologyDto event) {
        return kind.equals("oncology") ? event : MAPPER.convertValue(event, ConstitutionalDto.class);
    }

    private static boolean sharesCancerType(final OncologyDto event,
            final Map<CancerTypeSource, List<String>> wanted) {
        return event.getCancerTypes() != null && wanted.entrySet().stream().anyMatch(entry -> event.getCancerTypes()
                .getOrDefault(entry.getKey(), List.of()).stream().anyMatch(entry.getValue()::contains));
    }

    private static BasicRegionInfo region(final OncologyDto event) {
        final BasicRegionInfo region = new BasicRegionInfo();
        region.setId(event.getId());
        region.setChr(event.getChr());
        region.setStart(event.getStart());
        region.setEnd(event.getEnd());
        return region;
    }

    private static OncologyProfileEntry entry(final Store.Revision<OncologyProfile> revision) {
        final OncologyProfileEntry entry = new OncologyProfileEntry();
        entry.setId(revision.id);
        entry.setProfile(revision.body);
        return entry;
    }

    private static OncologyProfileEntry newest(final Stream<Store.Revision<OncologyProfile>> matches) {
        return matches.reduce((older, newer) -> newer).map(KbStubResource::entry).orElseThrow(NotFoundException::new);
    }

    private static void requireToken(final String token) {
        try {
            UUID.fromString(token);
        } catch (NullPointerException | IllegalArgumentException e) {
            throw new BadRequestException();
        }
    }

    /**
     * One kind of entry: uuid to its revisions, numbered from 1 in the order they were added.
     */
    private static final class Store<T> {

        private static final class Revision<T> {
            private final KbId id;
            private ApprovalStatus status = ApprovalStatus.PENDING;
            private T body;

            private Revision(final KbId id, final T body) {
                this.id = id;
                this.body = body;
            }
        }

        private final Map<UUID, List<Revision<T>>> entries = new LinkedHashMap<>();

        KbId add(final UUID uuid, final T body) {
            final List<Revision<T>> revisions = entries.computeIfAbsent(uuid, key -> new ArrayList<>());
            final KbId id = new KbId(uuid, revisions.size() + 1);
            revisions.add(new Revision<>(id, body));
            return id;
        }

        Revision<T> get(final KbId id) {
            final List<Revision<T>> revisions = entries.getOrDefault(id.getUuid(), List.of());
            if (id.getRevision() < 1 || id.getRevision() > revisions.size()) {
                throw new NotFoundException();
            }
            return revisions.get(id.getRevision() - 1);
        }

        Revision<T> pending(final KbId id) {
            final Revision<T> revision = get(id);
            if (revision.status != ApprovalStatus.PENDING) {
                throw new ClientErrorException(Response.Status.CONFLICT);
            }
            return revision;
        }

        Stream<Revision<T>> revisions() {
            return entries.values().stream().flatMap(List::stream);
        }
    }
}
