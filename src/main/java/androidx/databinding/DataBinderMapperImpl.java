package androidx.databinding;

/**
 * The mapper DataBindingUtil loads: merges the app module's mapper, which in turn pulls in the
 * mappers of the libraries it depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.obvalin.DataBinderMapperImpl());
    }
}
