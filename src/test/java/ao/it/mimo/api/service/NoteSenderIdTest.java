/*
 * Covers notes, kept and found by title, and sender ids, which are requested, listed, made default
 * and deleted; each test uses a fresh account. The test sets a sender id as default right after
 * requesting it. Setting one default clears the flag on the others. The last test checks refusals
 * for missing or unknown values.
 */
package ao.it.mimo.api.service;

import static ao.it.mimo.api.service.StandIn.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ao.it.mimo.api.domain.Note;
import ao.it.mimo.api.domain.SenderId;
import ao.it.mimo.api.domain.SenderIdRequest;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** Notes and sender ids */
public class NoteSenderIdTest extends StandIn {

	static Note note(String title, String text) {
		Note note = new Note();
		note.setTitle(title);
		note.setText(text);
		return note;
	}

	static SenderIdRequest request(String sender) {
		SenderIdRequest request = new SenderIdRequest();
		request.setSender(sender);
		return request;
	}

	@Test
	public void notes() throws Exception {
		NoteService noteService = ServiceFactory.createNoteService(StandIn.newAccount());
		noteService.add(note("Compras", "pão"));
		noteService.add(note("Reunião", "segunda"));

		// Notes are looked up by title, so update with the changed text keeps the same note under
		// Compras.
		Note compras = noteService.findOne("Compras");
		assertEquals("pão", compras.getText());
		compras.setText("pão e leite");
		noteService.update(compras);
		assertEquals("pão e leite", noteService.findOne("Compras").getText());
		assertEquals(2, noteService.findAll().getContent().size());

		noteService.delete(Arrays.asList("Compras"));
		// After Compras is deleted, only Reunião is left.
		assertEquals("Reunião", noteService.findAll().getContent().get(0).getTitle());
		noteService.deleteAll();
		assertTrue(noteService.findAll().getContent().isEmpty());
	}

	@Test
	public void senderIds() throws Exception {
		SenderIdService senderIdService = ServiceFactory.createSenderIdService(StandIn.newAccount());
		senderIdService.request(request("LOJA"));
		senderIdService.request(request("BANCO"));
		// Both requests are listed as requested, and each can be found by its sender.
		assertEquals(2, senderIdService.findAllRequested().getContent().size());
		assertEquals("LOJA", senderIdService.findOne("LOJA").getSender());

		senderIdService.setDefault("LOJA");
		// Choosing BANCO after LOJA moves the flag, so exactly one sender id is default
		// afterwards.
		SenderId banco = senderIdService.setDefault("BANCO");
		assertTrue(banco.isDefault());
		List<String> defaults = senderIdService.findAll().getContent().stream().filter(SenderId::isDefault)
				.map(SenderId::getSender).collect(Collectors.toList());
		assertEquals(Arrays.asList("BANCO"), defaults);
		assertFalse(senderIdService.findOne("LOJA").isDefault());

		senderIdService.delete(Arrays.asList("LOJA"));
		assertEquals(1, senderIdService.findAll().getContent().size());
		senderIdService.deleteAll();
		assertTrue(senderIdService.findAll().getContent().isEmpty());
	}

	@Test
	public void noteAndSenderIdRefusals() throws Exception {
		String token = StandIn.newAccount();
		NoteService noteService = ServiceFactory.createNoteService(token);
		SenderIdService senderIdService = ServiceFactory.createSenderIdService(token);

		// A null note gives the generic message on add but a message of its own on update.
		assertRefused("Method parameter can not be null", () -> noteService.add(null));
		assertRefused("Note is required", () -> noteService.update(null));
		assertRefused("Title is required", () -> noteService.findOne(""));
		assertRefused("Method parameter can not be null", () -> senderIdService.request(null));
		assertRefused("Sender is required", () -> senderIdService.setDefault(""));
		assertRefused("Sender is required", () -> senderIdService.findOne(null));
		// A refusal for an unknown title or sender names both the key and the value.
		assertRefused("No item with title Nada", () -> noteService.findOne("Nada"));
		assertRefused("No item with sender NADA", () -> senderIdService.setDefault("NADA"));
	}
}
