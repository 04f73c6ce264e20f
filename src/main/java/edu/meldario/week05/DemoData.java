/*
 * Loads sample rows at every startup. Once the context is ready, it reads demo-data.sql from the
 * classpath, replaces each __CURRENT_HOUSEHOLD__ marker with the current household id and runs the
 * script against the DataSource.
 */
package edu.meldario.week05;

import java.nio.charset.StandardCharsets;

import javax.sql.DataSource;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Component;

@Component
public class DemoData implements ApplicationRunner {

    private final DataSource source;
    private final CurrentHousehold household;

    public DemoData(DataSource source, CurrentHousehold household) {
        this.source = source;
        this.household = household;
    }

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // The id goes into the SQL text as is, and CurrentHousehold has already limited it to
        // letters, digits, underscores and hyphens.
        String sql = new ClassPathResource("demo-data.sql").getContentAsString(StandardCharsets.UTF_8)
                .replace("__CURRENT_HOUSEHOLD__", household.id());

        // The edited text is wrapped back into a Resource because the populator reads scripts only
        // from Resources.
        ResourceDatabasePopulator populator =
                new ResourceDatabasePopulator(new ByteArrayResource(sql.getBytes(StandardCharsets.UTF_8)));
        populator.setSqlScriptEncoding("UTF-8");
        populator.execute(source);
    }

}
