package com.ixdaro.vallarel.application.private_.loading.report;

import com.ixdaro.source.common.api.report.IMessageHandler;
import com.ixdaro.source.common.api.report.IPublicationInfo;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns the life of each message of a source into a {@link LoadingReports.Report}: the errors met
 * are kept until the message is published, then one report holds them with the line count.
 *
 * @param <I> the type of the identifiers of the messages
 * @param <P> the type of the publication information of the source
 */
public abstract class AMessageHandlerForReport<I, P extends IPublicationInfo>
    implements IMessageHandler<I> {

  private final String sourceKey;
  private final LoadingReports reports;
  private final String storeName;
  private final Map<String, List<String>> errors = new ConcurrentHashMap<>();

  /**
   * @param sourceKey the kind of source
   * @param reports where the reports go
   * @param storeName the store loaded
   */
  protected AMessageHandlerForReport(
      final String sourceKey, final LoadingReports reports, final String storeName) {
    this.sourceKey = sourceKey;
    this.reports = reports;
    this.storeName = storeName;
  }

  /**
   * @param identifier the identifier of a message
   * @return the key of the message in the reports
   */
  protected abstract String getKey(I identifier);

  /**
   * @param info the publication information of a message
   * @return the number of lines loaded
   */
  protected abstract long getLineCount(P info);

  /**
   * @param info the publication information of a message
   * @return the duration of the load in milliseconds
   */
  protected abstract long getDurationInMs(P info);

  /**
   * @param ex an error
   * @return its text in the report
   */
  protected String cleanMessageInfo(final Throwable ex) {
    return String.valueOf(ex.getMessage());
  }

  @Override
  public void onMessageStarted(final I identifier) {
    this.errors.remove(getKey(identifier));
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onMessagePublished(final I identifier, final IPublicationInfo info) {
    final String key = getKey(identifier);
    final List<String> messageErrors = this.errors.remove(key);
    final P publication = (P) info;
    this.reports.add(
        new LoadingReports.Report(
            this.sourceKey,
            this.storeName,
            key,
            getLineCount(publication),
            getDurationInMs(publication),
            messageErrors == null ? List.of() : List.copyOf(messageErrors)));
  }

  @Override
  public void onError(final I identifier, final Throwable ex) {
    this.errors
        .computeIfAbsent(getKey(identifier), k -> new CopyOnWriteArrayList<>())
        .add(cleanMessageInfo(ex));
  }
}
