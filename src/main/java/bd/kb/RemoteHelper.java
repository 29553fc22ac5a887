package bd.kb;

import bd.dbentities.io.UserInputException;
import bd.kb.cache.KbId;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;

/**
 * Methods for obtaining info from the REST endpoint.
 * This is a package private class.
 */
class RemoteHelper {
    /**
     * One mapper is built per helper and reused for every parse. It is not modified after
     * createObjectMapper returns.
     */
    private final ObjectMapper objectMapper = createObjectMapper();

    ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /**
     * Creates an object mapper that does not fail when a null is supplied for a collection
     * type or map type. Instead the empty collection or empty map is used.
     *
     * @return a lenient object mapper.
     */
    private ObjectMapper createObjectMapper() {
        final ObjectMapper mapper = new ObjectMapper();
        // With these overrides, a JSON null for a property typed as Collection or Map becomes an
        // empty one instead of null. For example, {"items": null} yields an empty collection.
        mapper.configOverride(Collection.class)
                .setSetterInfo(JsonSetter.Value.forValueNulls(Nulls.AS_EMPTY));
        mapper.configOverride(Map.class)
                .setSetterInfo(JsonSetter.Value.forValueNulls(Nulls.AS_EMPTY));
        return mapper;
    }

    /**
     * This is just here to make it clear that the response of interest will be a OK.
     * For calls that produce a KbId, just use {@link #kbIdFromPost(WebTarget, Entity)}.
     *
     * @param webTarget the target to send a post request to.
     * @param formData  any parameters if required for the post.
     */
    void requireSimpleOkResponseFromPost(WebTarget webTarget, MultivaluedStringMap formData) {
        // Entity.form sends the map as application/x-www-form-urlencoded.
        requireSimpleOkResponseFromPost(webTarget, Entity.form(formData));
    }

    void requireSimpleOkResponseFromPost(WebTarget webTarget, Entity<?> entity) {
        try (Response response = uncheckedResponseFromPost(webTarget, entity)) {
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                // Any non-200 status, including 404, becomes a UserInputException holding only the
                // reason phrase.
                throw new UserInputException(response.getStatusInfo().getReasonPhrase());
            }
        }
    }


    /**
     * The KbId is attained from the entity of the response and not from the location header.
     *
     * @param webTarget the target to send a post request to.
     * @param entity  the parameters supplied in the post.
     * @return the KbId parsed from the response entity
     */
    KbId kbIdFromPost(WebTarget webTarget, Entity<?> entity) {
        // The body is read as a String and parsed with this class's mapper rather than with
        // readEntity(KbId.class), so the null-to-empty rules from createObjectMapper apply to
        // KbId.
        return convertToKbId( entityFromPost(webTarget, entity, String.class) );
    }

    private KbId convertToKbId(String entityStr) {
        try {
            return objectMapper.readValue(entityStr, KbId.class);
        } catch (IOException e) {
            // Only the message is kept; the cause and its stack trace are not attached to the
            // RuntimeException.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Supplies the entity obtained from a get request to the presented endpoint.
     *
     * @param webTarget   the target of the request.
     * @param entityClass the class to the type of the entity to extract from the response.
     * @param <EntityT>   the type of the entity.
     * @return the extracted entity of the specified type.
     */
    <EntityT> EntityT entityFromGet(WebTarget webTarget, Class<EntityT> entityClass) {
        // The entity is read before the try-with-resources closes the response.
        try (Response response = uncheckedResponseFromGet(webTarget)) {
            return entityFromResponse(response, entityClass);
        }
    }

    /**
     * The extracted entity is supplied when the response is OK. A UserInputException is thrown
     * in all other cases.
     *
     * @param webTarget   the target of the request.
     * @param entityClass the class to the type of the entity to extract from the response.
     * @param <EntityT>   the type of the entity.
     * @return the extracted entity of the specified type.
     */
    <EntityT> EntityT entityFromPost(WebTarget webTarget, MultivaluedStringMap formData, Class<EntityT> entityClass) {
        return entityFromPost(webTarget, Entity.form(formData), entityClass);
    }

    private <EntityT> EntityT entityFromPost(
            WebTarget webTarget, Entity<?> entity, Class<EntityT> entityClass) {
        // The response is closed when this block exits, so the entity must be fully read inside
        // it. Closing a JAX-RS response also closes its entity stream, so a stream entityClass
        // would come back unusable.
        try (Response response = uncheckedResponseFromPost(webTarget, entity)) {
            return entityFromResponse(response, entityClass);
        }
    }

    /**
     * This is like {@link #entityFromGet(WebTarget, Class)} but an optional is returned. If a
     * 404 occurs then an empty optional is returned. If another error message occur then a
     * UserInputException is thrown.
     *
     * @param webTarget   the target of the request.
     * @param entityClass the class to the type of the entity to extract from the response.
     * @param <EntityT>   the type of the entity.
     * @return the extracted entity of the specified type.
     */
    <EntityT> Optional<EntityT> optEntityFromGet(WebTarget webTarget, Class<EntityT> entityClass) {
        try (Response response = uncheckedResponseFromGet(webTarget)) {
            return optEntityFromResponse(response, entityClass);
        }
    }

    /**
     * This is like {@link #entityFromPost(WebTarget, Entity, Class)} but an optional is returned. If a
     * 404 occurs then an empty optional is returned. If another error message occur then a
     * UserInputException is thrown.
     *
     * @param webTarget   the target of the request.
     * @param entity      the entity supplied with the request.
     * @param entityClass the class to the type of the entity to extract from the response.
     * @param <EntityT>   the type of the entity.
     * @return the extracted entity of the specified type.
     */
    <EntityT> Optional<EntityT> optEntityFromPost(
            WebTarget webTarget, Entity<?> entity, Class<EntityT> entityClass) {
        try (Response response = uncheckedResponseFromPost(webTarget, entity)) {
            return optEntityFromResponse(response, entityClass);
        }
    }

    /**
     * Returns just the entity if the status code 200 occurred and an empty optional if the status code
     * was 404 otherwise the reason phrase is thrown in a UserInputException.
     *
     * @param entityClass the class of the entity to return from the response.
     * @param response    the HTTP response from the REST server.
     * @param <EntityT>   the type of the entity.
     * @return the optional of the entity that possibly needs to be extracted. If it could be
     * extracted then the entity will be present otherwise the optional is empty indicating
     * a status code of 404.
     */
    private <EntityT> Optional<EntityT> optEntityFromResponse(Response response, Class<EntityT> entityClass) {
        // The 404 check must come before entityFromResponse, because that method throws for every
        // status other than 200. Any status besides 200 and 404 still ends in a
        // UserInputException.
        if (response.getStatus() == Response.Status.NOT_FOUND.getStatusCode())
            return Optional.empty();
        else
            return Optional.of(entityFromResponse(response, entityClass));
    }

    /**
     * Returns just the entity if the status code 200 occurred otherwise the reason phrase is
     * thrown in a UserInputException.
     *
     * @param entityClass the class of the entity to return from the response.
     * @param response    the HTTP response from the REST server.
     * @param <EntityT>   the type of the entity.
     * @return the entity that possibly needs to be extracted
     */
    private <EntityT> EntityT entityFromResponse(Response response, Class<EntityT> entityClass) {
        // Only exactly 200 counts as success. Other 2xx codes such as 201 or 204 are thrown as a
        // UserInputException carrying the reason phrase, and the response body is ignored.
        if (response.getStatus() == Response.Status.OK.getStatusCode()) {
            return response.readEntity(entityClass);
        } else {
            throw new UserInputException(response.getStatusInfo().getReasonPhrase());
        }
    }



    /* *****************************  PRIVATE ***************************** */

    private Response uncheckedResponseFromGet(WebTarget webTarget) {
        // The Accept header is JSON. The caller owns the returned Response and must close it, as
        // every caller here does.
        return webTarget.request(MediaType.APPLICATION_JSON).get();
    }

    private Response uncheckedResponseFromPost(WebTarget webTarget, Entity<?> entity) {
        // The caller must close the returned Response, just as with the GET variant.
        return webTarget.request(MediaType.APPLICATION_JSON).post(entity);
    }
}
