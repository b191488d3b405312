/*
 * Runs the server three times on one home folder to check both connection types. The first start
 * prepares the folder; the second, in INITIALIZED mode with no connection type, must answer API
 * and login calls without credentials. For SAML_USER it makes an RSA key pair with keytool and
 * writes IdP metadata around its certificate. It checks that sign-in is redirected to the IdP and
 * that the API then wants a login. It then posts a response signed with that key, following the
 * session cookie through whoami, the XSRF check on a state-changing request and the stored user's
 * role. signedResponse plays the IdP, and send and cookie are bare HTTP helpers.
 */
package com.brinorix.sca.scar.server.security;

import com.brinorix.sca.scar.server.ScarTestServer;
import com.brinorix.sca.scar.server.user.dao.UserDao;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SINGLE_USER asks no login; SAML_USER builds its relying party from the IdP metadata named in scar.yml, and a
 * signed SAML response (made here, as an IdP would) signs in a stored user with the default role.
 */
class SingleAndSamlUserTest {

    /**
     * The assertion namespace, used both to write the XML and to find the Assertion and Subject
     * elements by namespace.
     */
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    /**
     * The email goes into the assertion twice, as NameID and as an attribute of this name.
     */
    private static final String EMAIL = "http://schemas.brinorix.com/ws/2023/06/scar/identity/claims/email";
    /**
     * A client from newHttpClient has no cookie handler and follows no redirects, so each 302 is
     * seen as it is and cookies travel only when added by hand.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    @Test
    void singleThenSamlUser() throws Exception {
        // The same folder serves every start, so the scar.yml written between them is what the
        // next start reads.
        final Path home = Files.createTempDirectory("scar-home");
        // Started and stopped once on the empty folder; Files.writeString then truncates and
        // replaces whatever scar.yml that run left.
        ScarTestServer.start(home).stop();
        Files.writeString(home.resolve("scar.yml"), "sca:\n  scar:\n    mode: INITIALIZED\n");
        ScarTestServer server = ScarTestServer.start(home);
        // Both answer 200 with no session or token; the login accepts an arbitrary password in
        // this mode.
        assertEquals(200, send(server, "GET", "users", null, null).statusCode());
        assertEquals(200, send(server, "POST", "auth/login", "{\"email\":\"a@b.c\",\"password\":\"x\"}", "application/json").statusCode());
        // Stopped before scar.yml is rewritten, since the next mode takes effect only on a new
        // start.
        server.stop();

        final Path p12 = home.resolve("idp.p12");
        // keytool from the running JDK (java.home/bin), so nothing on PATH is needed; -genkeypair
        // stores a 2048-bit RSA key with a self-signed CN=idp certificate, valid two days, in a
        // PKCS12 file.
        final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "idp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=idp", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", "changeit").inheritIO().start();
        // A non-zero exit would leave no keystore to load below.
        assertEquals(0, keytool.waitFor());
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(Files.newInputStream(p12), "changeit".toCharArray());
        // This certificate goes both into the metadata and into the signature's KeyInfo, so the
        // server can match the signer.
        final X509Certificate cert = (X509Certificate) keyStore.getCertificate("idp");
        final Path metadata = home.resolve("idp.xml");
        Files.writeString(metadata, "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"https://idp.test\">"
                + "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\"><md:KeyDescriptor use=\"signing\">"
                + "<ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>"
                + Base64.getEncoder().encodeToString(cert.getEncoded()) + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"https://idp.test/sso\"/>"
                + "</md:IDPSSODescriptor></md:EntityDescriptor>");
        // metadataLocation is the file: URI of the metadata just written.
        Files.writeString(home.resolve("scar.yml"), "sca:\n  scar:\n    mode: INITIALIZED\n    connectionType: SAML_USER\n"
                + "    saml:\n      metadataLocation: " + metadata.toUri() + "\n");
        server = ScarTestServer.start(home);
        try {
            final String base = "http://localhost:" + server.port();
            // Spring Security's SAML2 entry point for the registration named reporter; it must
            // answer with a redirect, not a page.
            final HttpResponse<String> redirect = http.send(HttpRequest.newBuilder(URI.create(base + "/saml2/authenticate/reporter")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(302, redirect.statusCode());
            // A redirect-binding request: the IdP's SSO URL followed by the SAMLRequest query
            // parameter.
            assertTrue(redirect.headers().firstValue("Location").orElseThrow().startsWith("https://idp.test/sso?SAMLRequest="));
            // The same API call that answered 200 in the single-user run now gets 302 without a
            // session.
            assertEquals(302, send(server, "GET", "users", null, null).statusCode());

            // Signed with the private key whose certificate is in the metadata; any other key
            // would fail the server's signature check.
            final String response = signedResponse(base, "sso@example.com", (PrivateKey) keyStore.getKey("idp", "changeit".toCharArray()), cert);
            // Posted as a form to the assertion consumer path, URL-encoded because Base64 text
            // holds characters such as +, / and =.
            final HttpResponse<String> signIn = http.send(HttpRequest.newBuilder(URI.create(base + "/login/saml2/sso/reporter"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("SAMLResponse=" + URLEncoder.encode(response, StandardCharsets.UTF_8))).build(),
                    HttpResponse.BodyHandlers.ofString());
            // A successful sign-in redirects to the application root.
            assertEquals(base + "/", signIn.headers().firstValue("Location").orElseThrow());
            // Only the JSESSIONID=value pair, ready to send back as the Cookie header.
            final String session = cookie(signIn, "JSESSIONID");

            final HttpResponse<String> whoami = http.send(HttpRequest.newBuilder(URI.create(server.url("users/whoami")))
                    .header("Cookie", session).build(), HttpResponse.BodyHandlers.ofString());
            // The signed-in user's email is the one from the assertion; the body is the failure
            // message.
            assertTrue(whoami.body().contains("\"email\":\"sso@example.com\""), whoami.body());
            // a state-changing request must carry the XSRF token of the cookie, so another site can't send it
            final String xsrf = cookie(whoami, "XSRF-TOKEN");
            // copy() below lets one builder serve two requests, the first without the second's
            // extra headers.
            final HttpRequest.Builder export = HttpRequest.newBuilder(URI.create(server.url("boms/Izk5OjA/export")))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}"));
            // Session alone: refused with 403.
            assertEquals(403, http.send(export.copy().header("Cookie", session).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
            // Cookie and header both carry the token; for a cookie "XSRF-TOKEN=abc" the header
            // value is "abc". The request then passes the CSRF check and gets 404.
            assertEquals(404, http.send(export.header("Cookie", session + "; " + xsrf).header("X-XSRF-TOKEN", xsrf.substring("XSRF-TOKEN=".length())).build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode());
            // Read through the running server's UserDao: the signed-in user was stored with role
            // type DEFAULT.
            assertEquals("DEFAULT", server.bean(UserDao.class).findFullUserByEmail("sso@example.com").orElseThrow().getUserRole().getType());
        } finally {
            // In finally, so a failed assertion still closes the server.
            server.stop();
        }
    }

    /**
     * Sends no cookies; Content-Type is set only when a type is given.
     */
    private HttpResponse<String> send(ScarTestServer server, String method, String path, String body, String type) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.url(path)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (type != null) {
            request.header("Content-Type", type);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Keeps the name=value part before the first ';' of each Set-Cookie, and the last one of that
     * name wins: "JSESSIONID=X; Path=/; HttpOnly" gives "JSESSIONID=X". A missing cookie throws
     * NoSuchElementException.
     */
    private static String cookie(HttpResponse<String> response, String name) {
        return response.headers().allValues("Set-Cookie").stream().map(c -> c.split(";")[0])
                .filter(c -> c.startsWith(name + "=")).reduce((first, last) -> last).orElseThrow();
    }

    /** The Base64 SAML response an IdP posts back: one assertion for the email, signed by the IdP key. */
    private static String signedResponse(String base, String email, PrivateKey key, X509Certificate cert) throws Exception {
        // The assertion consumer URL, used both as the response's Destination and as the bearer
        // confirmation's Recipient.
        final String acs = base + "/login/saml2/sso/reporter";
        // Truncated so the timestamps carry no fractional seconds.
        final Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        // Validity runs from 60 s before to 300 s after now; the audience is the SP metadata URL
        // of the reporter registration. The assertion's ID _a1 is what the signature references.
        final String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"" + SAML + "\" ID=\"_r1\" Version=\"2.0\""
                + " IssueInstant=\"" + now + "\" Destination=\"" + acs + "\"><saml:Issuer>https://idp.test</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"_a1\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>https://idp.test</saml:Issuer>"
                + "<saml:Subject><saml:NameID>" + email + "</saml:NameID><saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
                + "<saml:SubjectConfirmationData NotOnOrAfter=\"" + now.plusSeconds(300) + "\" Recipient=\"" + acs + "\"/></saml:SubjectConfirmation></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + now.minusSeconds(60) + "\" NotOnOrAfter=\"" + now.plusSeconds(300) + "\"><saml:AudienceRestriction>"
                + "<saml:Audience>" + base + "/saml2/service-provider-metadata/reporter</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                + "<saml:AuthnStatement AuthnInstant=\"" + now + "\"><saml:AuthnContext><saml:AuthnContextClassRef>"
                + "urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
                + "<saml:AttributeStatement><saml:Attribute Name=\"" + EMAIL + "\"><saml:AttributeValue>" + email
                + "</saml:AttributeValue></saml:Attribute></saml:AttributeStatement></saml:Assertion></samlp:Response>";
        final DocumentBuilderFactory builders = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS lookups below.
        builders.setNamespaceAware(true);
        final Document document = builders.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        final Element assertion = (Element) document.getElementsByTagNameNS(SAML, "Assertion").item(0);
        // Marks ID as an ID attribute so the "#_a1" reference resolves while signing; a plain
        // attribute would not be found by the dereferencer.
        assertion.setIdAttribute("ID", true);

        final XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
        // Digests the assertion with SHA-256. The enveloped transform removes the signature
        // itself, which goes inside the assertion, before exclusive canonicalization.
        final Reference reference = signatures.newReference("#_a1", signatures.newDigestMethod(DigestMethod.SHA256, null),
                List.of(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        signatures.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        // SignedInfo is canonicalized the same exclusive way and signed with RSA-SHA256.
        final SignedInfo signedInfo = signatures.newSignedInfo(
                signatures.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                signatures.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), List.of(reference));
        // The KeyInfo carries the certificate as X509Data.
        final KeyInfoFactory keyInfos = signatures.getKeyInfoFactory();
        // the signature goes after the assertion's Issuer, where the schema puts it
        signatures.newXMLSignature(signedInfo, keyInfos.newKeyInfo(List.of(keyInfos.newX509Data(List.of(cert)))))
                .sign(new DOMSignContext(key, assertion, assertion.getElementsByTagNameNS(SAML, "Subject").item(0)));

        final StringWriter out = new StringWriter();
        // Serializes the whole Response; only the assertion within it is signed.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        // Base64 of the UTF-8 bytes, the form the SAMLResponse parameter carries.
        return Base64.getEncoder().encodeToString(out.toString().getBytes(StandardCharsets.UTF_8));
    }
}
