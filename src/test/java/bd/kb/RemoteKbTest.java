/*
 * Drives RemoteKb over HTTP against one KbStubServer started for the whole class. The tests check
 * revision numbering, the pending-to-reviewed lifecycle, searches and refusals for oncology
 * events, constitutional events and oncology profiles. The server, client and RemoteKb are static,
 * set up once in start and released in stop. Refusals are expected as UserInputException, with
 * message Unauthorized or Conflict.
 */
package bd.kb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import bd.kb.stub.KbStubServer;

import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs every job of {@link RemoteKb} against the stand-in service, with a non-ASCII password.
 * Each test works in a build of its own, so the shared server's stores don't mix.
 */
class RemoteKbTest {

    private static final String USERNAME = "curator";
    /**
     * The umlauts make each request depend on the credentials being turned into bytes the same way
     * on both sides; the wrong password in wrongCredentialsAreUnauthorized differs only in its
     * first vowel.
     */
    private static final String PASSWORD = "pässwörd";

    private static HttpServer server;
    private static URI uri;
    private static Client client;
    private static RemoteKb kb;

    /**
     * An instance field, not static: JUnit Jupiter makes a new instance for each test method by
     * default, so each test draws its own build, and the helpers oncology, constitutional and
     * profile stamp it on all they make.
     */
    private final String build = "build-" + UUID.randomUUID();

    @BeforeAll
    static void start() {
        // The address is read back from the started server by baseUri rather than built from the 0
        // passed here.
        server = KbStubServer.start(0, USERNAME, PASSWORD);
        uri = KbStubServer.baseUri(server);
        client = ClientBuilder.newClient();
        kb = new RemoteKb(client, uri, USERNAME, PASSWORD);
    }

    @AfterAll
    static void stop() {
        // Both are shared by every test, so no test may close them; the client goes first, then
        // the server.
        client.close();
        server.stop(0);
    }

    @Test
    void wrongCredentialsAreUnauthorized() {
        // A client of its own, closed at the end, so the shared client used by the other tests is
        // left as it was.
        final Client other = ClientBuilder.newClient();
        final RemoteKb intruder = new RemoteKb(other, uri, USERNAME, "passwörd");
        // The random uuid names no profile, yet the test expects Unauthorized rather than a
        // not-found result, so the credentials must be checked before the lookup.
        final UserInputException refused = assertThrows(UserInputException.class,
                () -> intruder.getOncologyProfile(new KbId(UUID.randomUUID(), 1)));
        assertEquals("Unauthorized", refused.getMessage());
        other.close();
    }

    @Test
    void oncologyEventRevisions() {
        // A CNV gain on chr1 from 10 to 20 with OncoTree LUAD, in this test's build.
        final OncologyDto event = oncology(EventKind.CNV, "gain", 10, 20, List.of("LUAD"));
        final KbId id = kb.putOncologyEvent(event);
        // The first revision of a new uuid is expected to be numbered 1.
        assertEquals(1, id.getRevision());
        final OncologyDto pending = kb.getOncologyEvent(id, ApprovalStatus.PENDING).orElseThrow();
        assertEquals(id.getUuid(), pending.getId().getUuid());
        assertEquals(Map.of(CancerTypeSource.ONCOTREE, List.of("LUAD")), pending.getCancerTypes());
        // A new revision is only PENDING, so reading it as APPROVED must give nothing, and so must
        // revision 2, which does not exist yet.
        assertTrue(kb.getOncologyEvent(id, ApprovalStatus.APPROVED).isEmpty());
        assertTrue(kb.getOncologyEvent(new KbId(id.getUuid(), 2), ApprovalStatus.PENDING).isEmpty());

        final RevToken token = new RevToken(UUID.randomUUID());
        // pending carries the id read back for revision 1, so the update targets that revision.
        pending.setCallType("loss");
        // The same random token is reused for the review and the later calls below.
        kb.updatePendingOncologyEvent(pending, token);

        // Approving ends the pending state: the approved read must return the call type set by the
        // update, and a second update or a rejection of the same revision is then expected to give
        // Conflict.
        kb.reviewOncologyEvent(id, token, ReviewOperation.APPROVE);
        assertEquals("loss", kb.getOncologyEvent(id, ApprovalStatus.APPROVED).orElseThrow().getCallType());
        assertConflict(() -> kb.updatePendingOncologyEvent(pending, token));
        assertConflict(() -> kb.reviewOncologyEvent(id, token, ReviewOperation.REJECT));

        // The new revision comes from the edited copy; it keeps the uuid, takes the next number,
        // 2, and starts out pending, which is why it can still be rejected.
        final KbId next = kb.createRevisionOncologyEntry(pending);
        assertEquals(id.getUuid(), next.getUuid());
        assertEquals(2, next.getRevision());
        kb.reviewOncologyEvent(next, token, ReviewOperation.REJECT);
        assertTrue(kb.getOncologyEvent(next, ApprovalStatus.REJECTED).isPresent());

        // Revision 1, the approved one, is archived; the archive call takes no token.
        kb.archiveOncologyEvent(id);
        assertTrue(kb.getOncologyEvent(id, ApprovalStatus.ARCHIVED).isPresent());
    }

    @Test
    void nullCancerTypesComeBackEmpty() {
        // The oncology helper passes null cancer types through rather than wrapping them in a map.
        final KbId id = kb.putOncologyEvent(oncology(EventKind.SV, "fusion", 1, 2, null));
        // An empty map is expected back, not null.
        assertEquals(Map.of(), kb.getOncologyEvent(id, ApprovalStatus.PENDING).orElseThrow().getCancerTypes());
    }

    @Test
    void oncologySearches() {
        // Five events in this build, all on chr1: lung, a CNV gain at 100-200 with LUAD; breast, a
        // CNV loss at 200-300 with BRCA; an SNV gain at 100-200; and a CNV gain at 301-400 with
        // BRCA, all approved, plus one more CNV gain at 100-200 that stays pending.
        final UUID lung = approve(kb.putOncologyEvent(oncology(EventKind.CNV, "gain", 100, 200, List.of("LUAD"))));
        final UUID breast = approve(kb.putOncologyEvent(oncology(EventKind.CNV, "loss", 200, 300, List.of("BRCA"))));
        approve(kb.putOncologyEvent(oncology(EventKind.SNV, "gain", 100, 200, List.of("LUAD"))));
        approve(kb.putOncologyEvent(oncology(EventKind.CNV, "gain", 301, 400, List.of("BRCA"))));
        // Left pending, so the searches for approved events below are expected to skip it.
        kb.putOncologyEvent(oncology(EventKind.CNV, "gain", 100, 200, List.of("LUAD")));

        // Of the approved CNVs only lung has LUAD; BRCA is neither LUAD nor SCLC, and the empty
        // ICD_O list matches nothing, so only lung is expected.
        assertEquals(List.of(lung), uuids(kb.searchOncologyEvents(build, EventKind.CNV, ApprovalStatus.APPROVED,
                Map.of(CancerTypeSource.ONCOTREE, List.of("LUAD", "SCLC"), CancerTypeSource.ICD_O, List.of())),
                BasicRegionInfo::getId));
        // With no cancer types, every approved CNV counts: lung, breast and the 301-400 one, so 3;
        // the SNV and the pending event are left out.
        assertEquals(3, kb.searchOncologyEvents(build, EventKind.CNV, ApprovalStatus.APPROVED, Map.of()).size());

        // Window 150-200 on chr1: lung at 100-200 meets it, and so does breast at 200-300, though
        // only at 200, so ends count. The event at 301-400 starts after 200 and is not expected,
        // and results are expected in the order they were created.
        assertEquals(List.of(lung, breast), uuids(kb.searchOverlappingOncologyEvents(build, EventKind.CNV, "chr1",
                150, 200), OncologyDto::getId));
        // Naming only the call type loss keeps breast alone.
        assertEquals(List.of(breast), uuids(kb.searchOverlappingOncologyEvents(build, EventKind.CNV, List.of("loss"),
                "chr1", 150, 200), OncologyDto::getId));
        // An empty call-type list is expected to match nothing, whereas the call without a list
        // above matched every call type.
        assertEquals(List.of(), kb.searchOverlappingOncologyEvents(build, EventKind.CNV, List.of(), "chr1", 150, 200));
    }

    @Test
    void constitutionalEventRevisions() {
        // An SNV het at 5-5, a one-base span.
        final ConstitutionalDto event = constitutional(EventKind.SNV, "het", 5, 5);
        final KbId id = kb.putConstitutionalEvent(event);
        assertEquals(1, id.getRevision());
        final ConstitutionalDto pending = kb.getConstitutionalEvent(id, ApprovalStatus.PENDING).orElseThrow();
        assertEquals(id.getUuid(), pending.getId().getUuid());
        // As with oncology events, a fresh revision reads back only as PENDING.
        assertTrue(kb.getConstitutionalEvent(id, ApprovalStatus.APPROVED).isEmpty());

        final RevToken token = new RevToken(UUID.randomUUID());
        pending.setCallType("hom");
        kb.updatePendingConstitutionalEvent(pending, token);
        kb.reviewConstitutionalEvent(id, token, ReviewOperation.APPROVE);
        assertEquals("hom", kb.getConstitutionalEvent(id, ApprovalStatus.APPROVED).orElseThrow().getCallType());

        // pending still names revision 1, so the new revision takes number 2 under the same uuid
        // and is expected to read back as pending.
        final KbId next = kb.createRevisionConstitutionalEntry(pending);
        assertEquals(id.getUuid(), next.getUuid());
        assertEquals(2, next.getRevision());
        assertTrue(kb.getConstitutionalEvent(next, ApprovalStatus.PENDING).isPresent());

        kb.archiveConstitutionalEvent(id);
        assertTrue(kb.getConstitutionalEvent(id, ApprovalStatus.ARCHIVED).isPresent());
    }

    @Test
    void constitutionalSearches() {
        // An approved SV het at 1-50, an approved SV hom at 50-60, an approved CNV het at 1-50,
        // and an SV het at 1-50 left pending, all on chr1.
        final UUID het = approveConstitutional(kb.putConstitutionalEvent(constitutional(EventKind.SV, "het", 1, 50)));
        final UUID hom = approveConstitutional(kb.putConstitutionalEvent(constitutional(EventKind.SV, "hom", 50, 60)));
        approveConstitutional(kb.putConstitutionalEvent(constitutional(EventKind.CNV, "het", 1, 50)));
        final KbId pending = kb.putConstitutionalEvent(constitutional(EventKind.SV, "het", 1, 50));

        // Only the pending SV is expected: the approved SVs have the other status, and the CNV is
        // the other kind.
        assertEquals(List.of(pending.getUuid()), uuids(kb.searchConstitutionalEvents(build, EventKind.SV,
                ApprovalStatus.PENDING), BasicRegionInfo::getId));
        // The one-base query 50-50 meets het at its end and hom at its start; the CNV is another
        // kind and the pending SV is not approved.
        assertEquals(List.of(het, hom), uuids(kb.searchOverlappingConstitutionalEvents(build, EventKind.SV, "chr1",
                50, 50), ConstitutionalDto::getId));
        // 40-55 meets both approved SVs, and the call-type list keeps hom only.
        assertEquals(List.of(hom), uuids(kb.searchOverlappingConstitutionalEvents(build, EventKind.SV,
                List.of("hom"), "chr1", 40, 55), ConstitutionalDto::getId));
    }

    @Test
    void oncologyProfileRevisions() {
        final KbId id = kb.putOncologyProfile(profile("lung"));
        assertEquals(1, id.getRevision());
        // getOncologyProfile takes no status, so the still-pending first revision is found by its
        // id alone.
        assertEquals("lung", kb.getOncologyProfile(id).orElseThrow().getProfile().getName());
        assertTrue(kb.getOncologyProfile(new KbId(id.getUuid(), 2)).isEmpty());

        final RevToken token = new RevToken(UUID.randomUUID());
        // Renames revision 1 to lung panel while it is still pending, then approves it with the
        // same token.
        kb.updatePendingProfile(id, token, profile("lung panel"));
        kb.reviewOncologyProfile(id, token, ReviewOperation.APPROVE);

        // Unlike the event calls, which read the id from the event, this call takes the id and the
        // new profile separately.
        final KbId next = kb.createRevisionProfileEntry(id, profile("lung panel v2"));
        assertEquals(id.getUuid(), next.getUuid());
        assertEquals(2, next.getRevision());
        // Looked up by uuid, the pending revision is the new revision 2, named lung panel v2,
        // while the approved one is still revision 1.
        assertEquals("lung panel v2", kb.getOncologyProfileByUuid(id.getUuid(), ApprovalStatus.PENDING)
                .orElseThrow().getProfile().getName());
        assertEquals(id.getRevision(), kb.getOncologyProfileByUuid(id.getUuid(), ApprovalStatus.APPROVED)
                .orElseThrow().getId().getRevision());

        // The name search finds approved revision 1, now called lung panel; revision 2 carries
        // another name, so the pending search for lung panel is expected to be empty.
        final OncologyProfileEntry found = kb.searchOncologyProfile(build, "lung panel", ApprovalStatus.APPROVED)
                .orElseThrow();
        assertEquals(id.getUuid(), found.getId().getUuid());
        assertTrue(kb.searchOncologyProfile(build, "lung panel", ApprovalStatus.PENDING).isEmpty());
        // Only revision 2 is pending in this build, so exactly one name is expected.
        assertEquals(List.of("lung panel v2"), kb.getAllOncologyProfiles(build, ApprovalStatus.PENDING).stream()
                .map(entry -> entry.getProfile().getName()).collect(Collectors.toList()));

        // Archiving revision 1 removes the only approved profile, so the approved list is expected
        // to be empty afterwards.
        kb.archiveOncologyProfile(id);
        assertTrue(kb.getOncologyProfileByUuid(id.getUuid(), ApprovalStatus.ARCHIVED).isPresent());
        assertTrue(kb.getAllOncologyProfiles(build, ApprovalStatus.APPROVED).isEmpty());
    }

    private OncologyDto oncology(final EventKind kind, final String callType, final int start, final int end,
            final List<String> oncotree) {
        final OncologyDto event = new OncologyDto();
        event.setBuild(build);
        event.setEventKind(kind);
        event.setCallType(callType);
        // Every event made by the helpers lies on chr1, which the overlap searches rely on.
        event.setChr("chr1");
        event.setStart(start);
        event.setEnd(end);
        // A null list becomes null cancer types rather than a map holding null, which Map.of would
        // refuse with NullPointerException.
        event.setCancerTypes(oncotree == null ? null : Map.of(CancerTypeSource.ONCOTREE, oncotree));
        return event;
    }

    private ConstitutionalDto constitutional(final EventKind kind, final String callType, final int start,
            final int end) {
        final ConstitutionalDto event = new ConstitutionalDto();
        event.setBuild(build);
        event.setEventKind(kind);
        event.setCallType(callType);
        event.setChr("chr1");
        event.setStart(start);
        event.setEnd(end);
        return event;
    }

    private OncologyProfile profile(final String name) {
        final OncologyProfile profile = new OncologyProfile();
        profile.setBuild(build);
        profile.setName(name);
        return profile;
    }

    /**
     * Approves with a fresh random token and returns the uuid, so it can wrap a putOncologyEvent
     * call in a single line.
     */
    private static UUID approve(final KbId id) {
        kb.reviewOncologyEvent(id, new RevToken(UUID.randomUUID()), ReviewOperation.APPROVE);
        return id.getUuid();
    }

    private static UUID approveConstitutional(final KbId id) {
        kb.reviewConstitutionalEvent(id, new RevToken(UUID.randomUUID()), ReviewOperation.APPROVE);
        return id.getUuid();
    }

    private static void assertConflict(final Runnable call) {
        // Expects the call to throw UserInputException with message Conflict, the outcome the
        // tests expect for any change to a revision that is no longer pending.
        assertEquals("Conflict", assertThrows(UserInputException.class, call::run).getMessage());
    }

    /**
     * Reduces each item to its uuid through the given id getter and keeps the order, so region
     * lists and full-event lists can be compared the same way.
     */
    private static <T> List<UUID> uuids(final List<T> items, final Function<T, KbId> id) {
        return items.stream().map(item -> id.apply(item).getUuid()).collect(Collectors.toList());
    }
}
