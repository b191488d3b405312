/*
 * Looks up one CVE in the NVD v2 API and maps the JSON reply to a VulnerabilityView. search checks
 * the id, makes a blocking GET, parses the body into CveApiJson20 and hands it to the static from
 * mapper. The from mapper fills description, references, CWEs, publication time and scores. Every
 * failure along that path is logged and yields null rather than an exception. The WebClient and
 * configuration are fixed at construction and shared by all calls.
 */
package com.brinorix.sca.scar.server.thirdparty.requester;

import com.brinorix.sca.scar.server.thirdparty.configuration.ExternalClientsConfiguration;
import com.brinorix.sca.scar.server.thirdparty.domain.nvd.CveApiJson20;
import com.brinorix.sca.scar.server.thirdparty.domain.nvd.CveItem;
import com.brinorix.sca.scar.server.thirdparty.domain.nvd.CvssV2;
import com.brinorix.sca.scar.server.thirdparty.domain.nvd.CvssV30;
import com.brinorix.sca.scar.server.thirdparty.domain.nvd.CvssV31;
import com.brinorix.sca.scar.server.thirdparty.domain.nvd.DefCveItem;
import com.brinorix.sca.scar.server.thirdparty.domain.nvd.LangString;
import com.brinorix.sca.scar.server.thirdparty.domain.nvd.Metrics;
import com.brinorix.sca.scar.server.thirdparty.domain.nvd.NVDVulnerability;
import com.brinorix.sca.scar.server.thirdparty.domain.nvd.Reference;
import com.brinorix.sca.scar.server.thirdparty.domain.nvd.Weakness;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityLevel;
import com.brinorix.sca.scar.server.vulnerability.domain.VulnerabilityType;
import com.brinorix.sca.scar.server.vulnerability.handler.SeverityComputer;
import com.brinorix.sca.scar.server.vulnerability.model.ScoreView;
import com.brinorix.sca.scar.server.vulnerability.model.VulnerabilityView;
import com.brinorix.sca.util.java.Functions;
import com.brinorix.sca.util.log.SCALoggerFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.web.reactive.function.client.WebClient;

public class NvdRequester {

    private static final Logger LOGGER = SCALoggerFactory.getLogger(NvdRequester.class);

    private final WebClient client;

    private final ExternalClientsConfiguration.NvdClientConfiguration configuration;

    /**
     * Ids not starting with "CVE-", ignoring case, return null without a request. For example,
     * "cve-2021-0001" is sent, while "GHSA-abc" is not.
     */
    public VulnerabilityView search(String name) {
        if (!StringUtils.startsWithIgnoreCase(name, "CVE-")) {
            return null;
        }
        String json;
        try {
            // block() waits for the whole body. Any exception thrown here, including one from
            // retrieve() for an error status, is logged and turned into null.
            json = getClient()
                    .get()
                    .uri(uriBuilder -> uriBuilder
                            .path(getConfiguration().getPaths().getV2())
                            .queryParam("cveId", name)
                            .build())
                    .retrieve()
                    .bodyToMono(String.class)
                    .block();
        } catch (Exception e) {
            LOGGER.warn("Failed to retrieve CVE with id '{}' from NVD", name, e);
            return null;
        }
        if (StringUtils.isBlank(json)) {
            LOGGER.warn("Empty response received from NVD for CVE with id '{}'", name);
            return null;
        }
        try {
            // The name comes from the caller's id, not from the response.
            NVDVulnerability v = new NVDVulnerability();
            v.setName(name);
            v.setResult(new ObjectMapper().readValue(json, CveApiJson20.class));
            // An empty vulnerabilities list makes from throw NoSuchElementException. It is caught
            // below and logged as a parse failure.
            return from(v);
        } catch (Exception e) {
            LOGGER.warn("Failed to parse JSON response from NVD for CVE with id '{}'", name, e);
            return null;
        }
    }

    /** Maps the first CVE of the NVD response; a CVSS v3.x score, when present, overrides the severity derived from v2. */
    @Nullable
    private static VulnerabilityView from(NVDVulnerability vulnerability) {
        // A missing result gives null instead of a view.
        if (Optional.ofNullable(vulnerability).map(NVDVulnerability::getResult).isEmpty()) {
            return null;
        }
        // Severity starts as UNKNOWN and stays so when no CVSS metric is present.
        VulnerabilityView res = new VulnerabilityView(null, null, vulnerability.getName(), VulnerabilityType.CVE.name(), VulnerabilityLevel.UNKNOWN.name());
        DefCveItem item = vulnerability.getResult().getVulnerabilities().stream().findFirst().orElseThrow(NoSuchElementException::new);
        Optional<CveItem> cve = Optional.ofNullable(item.getCve());
        // Takes the first description whatever its language, or "" when there is none.
        res.setDescription(cve.map(CveItem::getDescriptions).map(Collection::stream).flatMap(Stream::findFirst).map(LangString::getValue).orElse(""));
        cve.map(CveItem::getReferences).orElseGet(ArrayList::new).stream().map(Reference::getUrl).forEach(res::addReference);
        // Keeps the first description value of each weakness only when it starts with "CWE-". A
        // value such as "NVD-CWE-Other" is therefore dropped.
        cve.map(CveItem::getWeaknesses).orElseGet(ArrayList::new).stream()
           .map(Weakness::getDescription)
           .map(Collection::stream)
           .map(Stream::findFirst)
           .filter(Optional::isPresent)
           .map(Optional::get)
           .map(LangString::getValue)
           .filter(s -> s.startsWith("CWE-"))
           .forEach(res::addCwe);
        // Stored as epoch milliseconds.
        cve.map(CveItem::getPublished).map(Date::toInstant).map(Instant::toEpochMilli).ifPresent(res::setPublished);
        Optional<Metrics> metrics = cve.map(CveItem::getMetrics);
        // Only the first v2 metric is used. Its base score sets the severity through
        // computeCVESeverityScore2 before the score is stored as scoreV2.
        metrics.map(Metrics::getCvssMetricV2).orElseGet(ArrayList::new).stream()
               .findFirst()
               .map(NvdRequester::from)
               .map(Functions.peek(scoreView -> res.setSeverity(SeverityComputer.computeCVESeverityScore2(scoreView.getBaseScore()).name())))
               .ifPresent(res::setScoreV2);
        // Runs after v2, so a v3.0 severity replaces the v2 one.
        metrics.map(Metrics::getCvssMetricV30).orElseGet(ArrayList::new).stream()
               .findFirst()
               .map(NvdRequester::from)
               .map(Functions.peek(scoreView -> res.setSeverity(SeverityComputer.computeCVESeverityScore3(scoreView.getBaseScore()).name())))
               .ifPresent(res::setScoreV3);
        // Runs last and also writes scoreV3. When both v3.0 and v3.1 metrics exist, the v3.1 score
        // and severity win.
        metrics.map(Metrics::getCvssMetricV31).orElseGet(ArrayList::new).stream()
               .findFirst()
               .map(NvdRequester::from)
               .map(Functions.peek(scoreView -> res.setSeverity(SeverityComputer.computeCVESeverityScore3(scoreView.getBaseScore()).name())))
               .ifPresent(res::setScoreV3);
        return res;
    }

    @NotNull
    @Contract("_ -> new")
    private static ScoreView from(@NotNull CvssV2 metricV2) {
        // Copies the vector string and base score from cvssData, plus the exploitability and
        // impact scores. The two overloads below do the same for the v3.0 and v3.1 types.
        return new ScoreView(metricV2.getCvssData().getVectorString(), metricV2.getCvssData().getBaseScore(), metricV2.getExploitabilityScore(), metricV2.getImpactScore());
    }

    @NotNull
    @Contract("_ -> new")
    private static ScoreView from(@NotNull CvssV30 metricV3) {
        return new ScoreView(metricV3.getCvssData().getVectorString(), metricV3.getCvssData().getBaseScore(), metricV3.getExploitabilityScore(), metricV3.getImpactScore());
    }

    @NotNull
    @Contract("_ -> new")
    private static ScoreView from(@NotNull CvssV31 metricV3) {
        return new ScoreView(metricV3.getCvssData().getVectorString(), metricV3.getCvssData().getBaseScore(), metricV3.getExploitabilityScore(), metricV3.getImpactScore());
    }

    public WebClient getClient() {
        return client;
    }

    public ExternalClientsConfiguration.NvdClientConfiguration getConfiguration() {
        return configuration;
    }

    public NvdRequester(WebClient client, ExternalClientsConfiguration.NvdClientConfiguration configuration) {
        this.client = client;
        this.configuration = configuration;
    }
}
