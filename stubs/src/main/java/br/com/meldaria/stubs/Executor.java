/*
 * Each command runs as user SUP in a call of its own, and any Throwable is printed as its deepest
 * nonempty message, so one failing line does not stop the run.
 */
package br.com.meldaria.stubs;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.motazan.model.dao.EntityFacadeW;
import br.com.meldaria.motazan.model.dao.Query;
import br.com.meldaria.motazan.model.dao.ResultSetVisitor;
import br.com.meldaria.motazan.model.dao.WrapperVO;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.ExceptionNavigator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.SessionBean;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Stand-in for the host: the runner that does the host's part. It reads commands, one a line, and
 * prints each one's result, or the message that refused it:
 * sql STATEMENT | insert ENTITY F=V ... | update ENTITY KEY F=V ... | delete ENTITY KEY |
 * action CLASS | dynaform CLASS [MAINENTITY] | job CLASS | service CLASS METHOD REQUESTXML.
 * A composite KEY is written with commas; V "null" is null; dates as 2026-01-15 or 2026-01-15 10:00:00.
 */
public class Executor {

	private final PrintStream saida;

	public Executor(String caminhoBanco, PrintStream saida) throws Exception {
		Banco.usar(caminhoBanco);
		this.saida = saida;
	}

	public static void main(String[] args) throws Exception {
		Executor executor = new Executor(System.getProperty("host.banco", "banco/host"), System.out);
		try (BufferedReader in = new BufferedReader(args.length > 0 ? new FileReader(args[0]) : new InputStreamReader(System.in))) {
			executor.executar(in);
		}
	}

	public void executar(BufferedReader in) throws Exception {
		for (String linha = in.readLine(); linha != null; linha = in.readLine()) {
			if (!linha.trim().isEmpty() && !linha.trim().startsWith("#")) {
				executar(linha.trim());
			}
		}
	}

	public void executar(String linha) {
		saida.println("> " + linha);
		try {
			new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, Integer.MAX_VALUE).makeCurrent();
			String[] partes = linha.split("\\s+");
			String resto = linha.substring(partes[0].length()).trim();
			switch (partes[0]) {
			case "sql":
				sql(resto);
				break;
			case "insert":
			case "update":
			case "delete":
				JapeSession.open().execWithTX(() -> editar(partes));
				break;
			case "action":
				ContextoAcao contexto = new ContextoAcao();
				((AcaoRotinaJava) instanciar(partes[1])).doAction(contexto);
				saida.println(contexto.getMensagemRetorno());
				break;
			case "dynaform":
				DynaformHelperAdapter helper = (DynaformHelperAdapter) instanciar(partes[1]);
				if (partes.length > 2) {
					helper.setMainEntityName(partes[2]);
				}
				saida.println(helper.getInvisibleOneToManyRelations());
				break;
			case "job":
				Object job = instanciar(partes[1]);
				saida.println(invocar(job, "getScheduleConfig"));
				invocar(job, "onSchedule");
				break;
			case "service":
				// The XML is everything after the method name, spaces included.
				servico(partes[1], partes[2], linha.substring(linha.indexOf(partes[2]) + partes[2].length()).trim());
				break;
			default:
				saida.println("Comando desconhecido: " + partes[0]);
			}
		} catch (Throwable e) {
			// Reflection wraps the target's exception, so its cause is the one reported.
			saida.println("Erro: " + ExceptionNavigator.getLastNotEmptyMessage(e instanceof InvocationTargetException ? e.getCause() : e));
		}
	}

	private void sql(String sql) throws Exception {
		if (sql.toUpperCase().startsWith("SELECT")) {
			ResultSetVisitor rs = Query.execute(sql, new Object[0]);
			for (Object[] linha : rs.getRows()) {
				saida.println(Arrays.stream(linha).map(String::valueOf).collect(Collectors.joining(" | ")));
			}
		} else {
			try (PreparedStatement ps = Banco.preparar(sql)) {
				saida.println(ps.executeUpdate() + " linha(s)");
			}
		}
	}

	private void editar(String[] partes) throws Exception {
		String entidade = partes[1];
		EntityDAO dao = EntityDAO.getInstance(entidade);
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		if ("insert".equals(partes[0])) {
			DynamicVO vo = dwf.newVO(entidade);
			atribuir(dao, vo, partes, 2);
			dwf.createEntity(entidade, vo);
			List<Object> chave = new ArrayList<>();
			for (String campo : dao.getChave()) {
				chave.add(vo.getProperty(campo));
			}
			saida.println(chave.stream().map(String::valueOf).collect(Collectors.joining(",")));
			return;
		}
		// A composite key is split on commas, and each part is typed by the key field at the same
		// position.
		String[] textos = partes[2].split(",");
		Object[] chave = new Object[textos.length];
		for (int i = 0; i < textos.length; i++) {
			chave[i] = valor(dao.getCampo(dao.getChave().get(i)), textos[i]);
		}
		WrapperVO vo = dwf.findByPK(entidade, chave);
		if ("delete".equals(partes[0])) {
			vo.remove();
		} else {
			atribuir(dao, vo, partes, 3);
			vo.persist();
		}
		saida.println("ok");
	}

	private void atribuir(EntityDAO dao, DynamicVO vo, String[] partes, int inicio) throws Exception {
		for (int i = inicio; i < partes.length; i++) {
			String campo = partes[i].substring(0, partes[i].indexOf('='));
			EntityPropertyDescriptor descritor = dao.getCampo(campo);
			if (descritor == null) {
				throw new IllegalArgumentException("Campo desconhecido: " + campo);
			}
			vo.setProperty(campo, valor(descritor, partes[i].substring(partes[i].indexOf('=') + 1)));
		}
	}

	private static Object valor(EntityPropertyDescriptor campo, String texto) {
		if ("null".equals(texto)) {
			return null;
		}
		switch (campo.getTipo()) {
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.BIGINT:
			return new BigDecimal(texto);
		case Types.DATE:
		case Types.TIMESTAMP:
			// A date alone gets midnight; other text must be in the format Timestamp.valueOf
			// accepts.
			return Timestamp.valueOf(texto.length() == 10 ? texto + " 00:00:00" : texto);
		default:
			return texto;
		}
	}

	private void servico(String classe, String metodo, String xml) throws Exception {
		Object bean = instanciar(classe);
		ServiceContext ctx = new ServiceContext(null);
		ctx.setAutentication(AuthenticationInfo.getCurrent());
		ctx.setRequestBody((Element) new SAXBuilder().build(new StringReader(xml)).getRootElement().detach());
		ctx.makeCurrent();
		try {
			JapeSession.open().execWithTX(() -> bean.getClass().getMethod(metodo, ServiceContext.class).invoke(bean, ctx));
			saida.println(new XMLOutputter().outputString(ctx.getBodyElement()));
		} finally {
			ctx.unregistry();
		}
	}

	private static Object instanciar(String classe) throws Exception {
		// Classes need an accessible no-argument constructor; session beans get a null
		// SessionContext.
		Object instancia = Class.forName(classe).getDeclaredConstructor().newInstance();
		if (instancia instanceof SessionBean) {
			((SessionBean) instancia).setSessionContext(null);
		}
		return instancia;
	}

	private static Object invocar(Object alvo, String metodo) throws Exception {
		Method m = alvo.getClass().getMethod(metodo);
		return m.invoke(alvo);
	}
}
