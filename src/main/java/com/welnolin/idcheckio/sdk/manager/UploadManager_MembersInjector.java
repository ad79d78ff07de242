/*
 * Sets the document repository, file repository and step factory fields on an UploadManager that
 * already exists. injectMembers takes one value from each of the three providers stored by the
 * constructor and passes it to the matching static setter, which writes the field directly. For
 * that reason UploadManager must keep these fields non-private within this package.
 */
package com.welnolin.idcheckio.sdk.manager;

import com.welnolin.idcheckio.gateway.repository.DocumentRepository;
import com.welnolin.idcheckio.gateway.repository.FileRepository;
import com.welnolin.idcheckio.sdk.manager.steps.IStepFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UploadManager_MembersInjector implements MembersInjector<UploadManager> {
  private final Provider<DocumentRepository> documentRepositoryProvider;

  private final Provider<FileRepository> fileRepositoryProvider;

  private final Provider<IStepFactory> stepFactoryProvider;

  public UploadManager_MembersInjector(Provider<DocumentRepository> documentRepositoryProvider,
      Provider<FileRepository> fileRepositoryProvider, Provider<IStepFactory> stepFactoryProvider) {
    this.documentRepositoryProvider = documentRepositoryProvider;
    this.fileRepositoryProvider = fileRepositoryProvider;
    this.stepFactoryProvider = stepFactoryProvider;
  }

  public static MembersInjector<UploadManager> create(
      Provider<DocumentRepository> documentRepositoryProvider,
      Provider<FileRepository> fileRepositoryProvider, Provider<IStepFactory> stepFactoryProvider) {
    return new UploadManager_MembersInjector(documentRepositoryProvider, fileRepositoryProvider, stepFactoryProvider);
  }

  @Override
  public void injectMembers(UploadManager instance) {
    // Each provider's get() runs once per injection, in this order. These are three of the seven
    // dependencies Sequencer's injector supplies, and the two share the same repository and step
    // factory types.
    injectDocumentRepository(instance, documentRepositoryProvider.get());
    injectFileRepository(instance, fileRepositoryProvider.get());
    injectStepFactory(instance, stepFactoryProvider.get());
  }

  public static void injectDocumentRepository(UploadManager instance,
      DocumentRepository documentRepository) {
    instance.documentRepository = documentRepository;
  }

  public static void injectFileRepository(UploadManager instance, FileRepository fileRepository) {
    instance.fileRepository = fileRepository;
  }

  public static void injectStepFactory(UploadManager instance, IStepFactory stepFactory) {
    instance.stepFactory = stepFactory;
  }
}
