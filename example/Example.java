/*
 * Takes one oncology event through RemoteKb from the command line. It builds a CNV gain on chr7
 * with one OncoTree cancer type and stores it. It then reads the event back as pending, approves
 * it with a fresh token and reads it as approved. Last, it searches for CNV events overlapping a
 * 100-base window inside it. All requests go through the one Client, which is closed after the
 * search.
 */
import bd.kb.RemoteKb;
import bd.kb.cache.KbId;
import bd.kb.cache.RevToken;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.domain.ReviewOperation;
import bd.kb.dto.OncologyDto;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs a few jobs of {@link RemoteKb} against a running service. Arguments: base URI (ending in
 * /), username, password.
 */
public final class Example {

    private Example() {
    }

    public static void main(final String[] args) {
        // The one client made here carries every request of the run and is closed only after the
        // search loop.
        final Client client = ClientBuilder.newClient();
        final RemoteKb kb = new RemoteKb(client, URI.create(args[0]), args[1], args[2]);

        final OncologyDto event = new OncologyDto();
        event.setBuild("GRCh38");
        event.setEventKind(EventKind.CNV);
        event.setCallType("gain");
        event.setChr("chr7");
        event.setStart(55019017);
        event.setEnd(55211628);
        // Map.of gives an immutable map, and only the ONCOTREE source is filled.
        event.setCancerTypes(Map.of(CancerTypeSource.ONCOTREE, List.of("LUAD")));
        final KbId id = kb.putOncologyEvent(event);
        System.out.println("created:  " + id.getUuid() + " revision " + id.getRevision());
        // A revision that has just been stored is read with status PENDING, the state it holds
        // until it is reviewed.
        System.out.println("pending:  " + kb.getOncologyEvent(id, ApprovalStatus.PENDING).map(Example::describe));

        // Any new UUID serves as the token, since no earlier pending update in this run used one.
        kb.reviewOncologyEvent(id, new RevToken(UUID.randomUUID()), ReviewOperation.APPROVE);
        System.out.println("approved: " + kb.getOncologyEvent(id, ApprovalStatus.APPROVED).map(Example::describe));

        // The window 55100000-55100100 lies inside the stored span 55019017-55211628, so once
        // approved the event is expected among the results.
        for (final OncologyDto found : kb.searchOverlappingOncologyEvents("GRCh38", EventKind.CNV, "chr7",
                55100000, 55100100)) {
            System.out.println("found:    " + describe(found));
        }
        client.close();
    }

    private static String describe(final OncologyDto event) {
        // describe reads event.getId(), so it needs an event that came back with its id set.
        return event.getId().getUuid() + " revision " + event.getId().getRevision() + ", " + event.getEventKind()
                + " " + event.getCallType() + " " + event.getChr() + ":" + event.getStart() + "-" + event.getEnd()
                + " " + event.getCancerTypes();
    }
}
